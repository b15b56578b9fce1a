/*
 * Mode 0 is the measuring half of StallPoller's loop. It compares the current uptime with
 * PerfStats.lastSpeechStartMs. On a long enough gap it logs a "stall" or "hitch" entry with the
 * main thread's top stack frames, then reposts the poller while a gesture is still active. Mode 1
 * forwards a query and its time to Core.EV_SEARCH. The default branch compares
 * SpeechController.utteranceSeq with the stored seq before and after stopping TextToSpeech.
 */
package app.reader;

import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import com.bralavan.screenreader.core.Core;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

/**
 * Deferred job picked by mode: 0 measures how long the main thread was blocked and logs it,
 * 1 passes a text query to the core, 2 stops speech if the utterance is still the current one.
 */
public final class WatchdogTask implements Runnable {

	public final int mode;
	public final long time;
	public final Object data;

	public WatchdogTask(long time, Object data, int mode) {
		this.mode = mode;
		this.time = time;
		this.data = data;
	}

	public WatchdogTask(SpeechController speechController, long seq) {
		this.mode = 2;
		this.data = speechController;
		this.time = seq;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			long scheduledAt = this.time;
			StallPoller poller = (StallPoller) this.data;
			Intrinsics.checkNotNullParameter(poller, "this$0");
			if (!PerfStats.logEnabled) {
				return;
			}
			if (PerfStats.gestureActive) {
				long lastStart = PerfStats.lastSpeechStartMs;
				// Despite its name, uptime here is the elapsed time since the last recorded start,
				// not an absolute clock.
				long uptime = SystemClock.uptimeMillis() - lastStart;
				// Zero means no start recorded. Example: start 1000, scheduled 1200, now 1900
				// gives a gap of 900, which passes both 150 ms checks.
				if (lastStart != 0 && uptime >= 150 && scheduledAt - lastStart >= 150) {
					long uptimeMillis = SystemClock.uptimeMillis();
					Looper looper = Looper.getMainLooper();
					Thread main = looper.getThread();
					Intrinsics.checkNotNullExpressionValue(main, "getThread(...)");
					String trace = "?";
					try {
						StackTraceElement[] stackTrace = main.getStackTrace();
						Intrinsics.checkNotNullExpressionValue(stackTrace, "getStackTrace(...)");
						// keep at most the top 8 frames
						List frames;
						if (8 < stackTrace.length) {
							ArrayList top = new ArrayList(8);
							int taken = 0;
							for (StackTraceElement element : stackTrace) {
								top.add(element);
								if (++taken == 8) {
									break;
								}
							}
							frames = top;
						} else {
							frames = ArraysKt.toList(stackTrace);
						}
						// Frames are joined with " > " and capped at 400 chars; trace stays "?" if
						// reading the stack fails.
						trace = StringsKt.take(CollectionsKt.joinToString(frames, " > ", "", "", -1, "...", CommandMapper.STACK_FORMAT), 400);
					} catch (Throwable e) {
					}
					// A gap of 700 ms or more logs a "stall" at most once per 2000 ms. Shorter
					// gaps log a "hitch" at most once per 500 ms.
					if (uptime >= 700) {
						if (uptimeMillis - PerfStats.lastCallbackMs >= 2000) {
							PerfStats.lastCallbackMs = uptimeMillis;
							PerfStats.log("stall", "main blocked ~" + uptime + "ms | " + trace);
							// When the "perf_auto_send" flag is set, each logged stall also sends
							// a "freeze" notice.
							if (Core.INSTANCE.flag("perf_auto_send")) {
								PerfStats.sendNotice(PerfStats.appContext, "freeze", null);
							}
						}
					} else if (uptimeMillis - PerfStats.lastHeartbeatMs >= 500) {
						PerfStats.lastHeartbeatMs = uptimeMillis;
						PerfStats.log("hitch", "main ~" + uptime + "ms | " + trace);
					}
				}
				// Reposting only inside the gesture check means the loop stops once gestureActive
				// is false.
				PerfStats.handler().postDelayed(poller, 150);
				return;
			}
			return;
		case 1:
			String q = (String) this.data;
			Intrinsics.checkNotNullParameter(q, "$q");
			Core.INSTANCE.call(Core.EV_SEARCH, this.time, 1, q);
			return;
		default:
			SpeechController controller = (SpeechController) this.data;
			long seq = this.time;
			Intrinsics.checkNotNullParameter(controller, "this$0");
			// Speech is stopped only if no newer utterance has taken the sequence number since
			// this task was scheduled.
			if (controller.utteranceSeq.get() == seq) {
				try {
					TextToSpeech tts = controller.tts;
					if (tts != null && tts.isSpeaking()) {
						tts.stop();
					}
				} catch (Throwable e) {
				}
				// A sequence change during stop is counted in stopRacedLegacy.
				if (controller.utteranceSeq.get() != seq) {
					PerfStats.stopRacedLegacy++;
					return;
				}
				return;
			}
			return;
		}
	}
}
