package app.reader;

import android.os.Build;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.accessibility.AccessibilityEvent;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Buffers accessibility events and drains them once per frame: the native
 * filter runs over the whole batch, then each entry is rate-limited and
 * routed to the service by its operation code.
 */
public final class FrameEventPump implements Choreographer.FrameCallback {
	// Each slot is STRIDE bytes of little-endian ints in direct memory;
	// event references travel in parallel arrays.
	static final int MAX = 64;
	/**
	 * Slot layout read below: the int at 0 is freeze, 4 goes to dispatchEvent, 16 and 20 are the
	 * signature's low and high words, and 24 is the operation code.
	 */
	static final int STRIDE = 32;
	public final ReaderService service;
	public final ByteBuffer buffer = ByteBuffer.allocateDirect(MAX * STRIDE).order(ByteOrder.LITTLE_ENDIAN);
	public final AccessibilityEvent[] events = new AccessibilityEvent[MAX];
	public final CharSequence[] texts = new CharSequence[MAX];
	public int pendingCount;
	public boolean frameScheduled;

	public FrameEventPump(ReaderService service) {
		this.service = service;
	}

	public final Lazy choreographer = LazyKt.lazy(
	WorkerKind.choreographer);

	public final void drainBatch() {
		int count = pendingCount;
		if (count == 0) {
			return;
		}
		// Reset first; the loop works only from the local count.
		pendingCount = 0;
		ByteBuffer b = buffer;
		// One native filter call for the whole batch.
		Core.filterBatch(b, count);
		for (int i = 0; i < count; i++) {
			int off = i * STRIDE;
			int freeze = b.getInt(off);
			AccessibilityEvent e = events[i];
			// Slots are cleared as read so the arrays hold no event or text past this frame.
			events[i] = null;
			CharSequence text = texts[i];
			texts[i] = null;
			// Low word zero-extended, high word from the next int.
			long key = Integer.toUnsignedLong(b.getInt(off + 16));
			long signature = ((long)b.getInt(off + 20) << 32) | key;
			int evType = b.getInt(off + 24);
			// Operations 3 and 11 are rate-limited; over the cap the event is dropped.
			if (e != null && (evType == 11 || evType == 3)) {
				Throttle l = service.eventThrottle;
				long now = SystemClock.uptimeMillis();
				// The window restarts once intervalMs has passed since lastTime; Long.MIN_VALUE
				// marks that no window has started.
				if (l.lastTime == Long.MIN_VALUE || now - l.lastTime >= l.intervalMs) {
					l.lastTime = now;
					l.count = 0;
				}
				if (l.count >= l.capacity) {
					// recycle is only called below API 30, where the platform still pools events.
					if (Build.VERSION.SDK_INT < 30) {
						try { e.recycle(); } catch (Throwable ignored) {}
					}
					continue;
				}
				l.count++;
			}
			// Dispatched events continue past the recycle at the end of the loop, since the
			// service receives them.
			switch (evType) {
				case 3: {
					if (e == null) break;
					PerfStats.beginSpeech(freeze);
					PerfStats.markRecognized();
					service.dispatchEvent(e, b.getInt(off + 4),
						signature, 3);
					continue; // event travels to the service
				}
				case 4: {
					if (freeze == 32)
						service.announceToast(text);
					break;
				}
				case 11:
					if (e == null) break;
					{
					PerfStats.beginSpeech(freeze);
					PerfStats.markRecognized();
					service.dispatchEvent(e, b.getInt(off + 4),
						signature, -1);
					continue;
					}
				default:
					break;
			}
			if (e != null && Build.VERSION.SDK_INT < 30) {
				try {
					e.recycle();
				} catch (Throwable ignored) {}
			}
		}
	}

	@Override
	public final void doFrame(long frameTimeNanos) {
		// Cleared first, so the flag reads false while the batch drains.
		frameScheduled = false;
		drainBatch();
	}
}
