/*
 * Lets one Runnable class carry several small deferred jobs. The integer type selects one of
 * eleven cases, numbered 0 to 10, and target is cast to the class that case needs. Any other type
 * does nothing. Most cases catch every Throwable so a failed platform call cannot end the thread
 * that runs the task.
 */
package com.bralavan.screenreader.shizuku;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import app.actions.SoundPreviewPlayer;
import app.reader.DeviceStateMonitor;
import app.reader.DiagnosticLog;
import app.reader.FocusTracker;
import app.reader.KeepAliveAudio;
import app.reader.TimestampedFlag;
import app.reader.TouchBridge;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import rikka.shizuku.Shizuku;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

/** Runnable that runs one of several small tasks, selected by type. */
public final class DeferredTask implements Runnable {
	/**
	 * Picks the case in run; target must be an instance of that case's class, or the cast throws
	 * ClassCastException.
	 */
	public final int type;
	public final Object target;
	public DeferredTask(int type, Object target) {
		this.type = type;
		this.target = target;
	}
	public final void run() {
		switch (type) {
			case 0: {
				Context c =  (Context) target;
				Intrinsics.checkNotNullParameter(c, "$c");
				try {
					TweakRunner.renice(c);
				} catch (Throwable th) {
				}
				break;
			}
			// The latch is counted down here only when binding throws, so a thread waiting on it
			// is released on failure.
			case 1: {
				CountDownLatch l =  (CountDownLatch) target;
				Intrinsics.checkNotNullParameter(l, "$l");
				try {
					Handler mainHandler = ShizukuShell.mainHandler;
					Shizuku.bindUserService(ShizukuShell.createServiceArgs(), ShizukuShell.serviceConnection);
				} catch (Throwable th) {
					l.countDown();
				}
				break;
			}
			// The sound plays only on a change from unlocked to locked, because sensorEnabled
			// keeps the previous state. A failure to read the keyguard counts as unlocked.
			case 2: {
				DeviceStateMonitor this0 =  (DeviceStateMonitor) target;
				Intrinsics.checkNotNullParameter(this0, "this$0");
				boolean locked;
				try {
					locked = this0.keyguardManager.isKeyguardLocked();
				} catch (Throwable th) {
					locked = false;
				}
				if (locked && !this0.sensorEnabled) {
					DeviceStateMonitor.playSound(96, true);
				}
				this0.sensorEnabled = locked;
				break;
			}
			case 3: {
				FocusTracker this0 =  (FocusTracker) target;
				Intrinsics.checkNotNullParameter(this0, "this$0");
				// The running flag is cleared before the pending request is taken with
				// getAndSet(null), so each request is handled at most once.
				this0.running.set(false);
				TimestampedFlag p = (TimestampedFlag) this0.pending.getAndSet(null);
				if (p != null) {
					AccessibilityNodeInfo node = (AccessibilityNodeInfo) this0.mapper.invoke(p.time);
					if (node != null) {
						long t0 = SystemClock.uptimeMillis();
						try {
							if (p.flag) {
								if (node.isVisibleToUser()) {
									Rect sf = this0.bounds;
									node.getBoundsInScreen(sf);
									DisplayMetrics dm =
										Resources.getSystem().getDisplayMetrics();
									// A node counts as off screen if its top or left edge is
									// negative, if it passes the display size plus a 200 px
									// margin, or if its bounds are empty. For example, a bottom
									// edge of 2650 on a 2400 px tall display exceeds 2600.
									// Math.max(…, 1) keeps a zero display size from making every
									// node look off screen.
									if (sf.top < 0 || sf.left < 0
										|| sf.bottom > Math.max(dm.heightPixels, 1) + 200
										|| sf.right > Math.max(dm.widthPixels, 1) + 200
										|| sf.isEmpty()) {
										node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId());
									}
								} else {
									node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId());
								}
							}
							// Action 64 is ACTION_ACCESSIBILITY_FOCUS; it runs whether or not the
							// node first had to be scrolled into view.
							node.performAction(64);
						} catch (Throwable th) {
						}
						File file = DiagnosticLog.logFile;
						long wall = SystemClock.uptimeMillis() - t0;
						// The whole focus attempt, including any scroll, is timed, and only runs
						// taking more than 50 ms are written to the diagnostic log.
						if (wall > 50) {
							DiagnosticLog.enqueueLine(wall + " ms | cause=ipc-focus | performAction(ACCESSIBILITY_FOCUS) took " + wall + " ms");
						}
					}
				}
				break;
			}
			case 4: {
				ToneGenerator t =  (ToneGenerator) target;
				Intrinsics.checkNotNullParameter(t, "$t");
				t.release();
				break;
			}
			case 5: {
				KeepAliveAudio this0 =  (KeepAliveAudio) target;
				Intrinsics.checkNotNullParameter(this0, "this$0");
				this0.start();
				break;
			}
			case 6: {
				Function1 cb =  (Function1) target;
				Intrinsics.checkNotNullParameter(cb, "$cb");
				cb.invoke(null);
				break;
			}
			case 7: {
				TouchBridge this0 =  (TouchBridge) target;
				Intrinsics.checkNotNullParameter(this0, "this$0");
				this0.performAction(Core.touchTick(SystemClock.uptimeMillis()), SystemClock.uptimeMillis());
				break;
			}
			case 8: {
				AccessibilityNodeInfo n =  (AccessibilityNodeInfo) target;
				Intrinsics.checkNotNullParameter(n, "$n");
				try {
					n.refresh();
					AccessibilityNodeInfo.RangeInfo r = n.getRangeInfo();
					String value;
					// Range nodes are read as a percentage. For example, min 0, max 200 and
					// current 50 give "25%", and max <= min gives "0%".
					if (r != null) {
						float min = r.getMin();
						float max = r.getMax();
						value =
							(max > min ? Math.round((r.getCurrent() - min) * 100.0f / (max - min)) : 0) + "%";
					} else {
						// Without a range, the state description is used first, then the text. A
						// blank result is not spoken.
						CharSequence d = n.getStateDescription();
						if (d == null) {
							d = n.getText();
						}
						String v = d != null ? d.toString() : null;
						value = v == null ? "" : v;
					}
					if (!StringsKt.isBlank(value)) {
						Core.speak(value, false, false);
					}
				} catch (Throwable th) {
				}
				break;
			}
			case 9: {
				int[] viewIds = MainActivity.viewIds;
				TextView h =  (TextView) target;
				Intrinsics.checkNotNullParameter(h, "$h");
				// Event type 8 is TYPE_VIEW_FOCUSED. It is sent before accessibility focus is
				// requested on the view.
				h.sendAccessibilityEvent(8);
				h.performAccessibilityAction(64, null);
				break;
			}
			case 10: {
				SoundPreviewPlayer this0 =  (SoundPreviewPlayer) target;
				Intrinsics.checkNotNullParameter(this0, "this$0");
				this0.stop();
				break;
			}
			default: {
				break;
			}
		}
	}
}
