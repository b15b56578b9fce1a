/*
 * Posted runnable that replays a held tap at a captured point by calling the service's tapOcrItem
 * with a fixed 220 ms duration, the captured sequence number and true as the last flag.
 */
package app.reader;

import com.bralavan.screenreader.service.ReaderService;

/** Replays a 220 ms held tap at a captured point. */
public final class GestureTask implements Runnable {
	/** Selects which callback this instance runs. */
	public final int mode;
	public final ReaderService service;
	public final float x;
	public final float y;
	public final int expectedSeq;

	public GestureTask(ReaderService outer, float x, float y, int expectedSeq, int mode) {
		this.mode = mode;
		this.service = outer;
		this.x = x;
		this.y = y;
		this.expectedSeq = expectedSeq;
	}

	@Override
	public final void run() {
		// Mode 0 and every other mode reach the same call with the same arguments, so mode does
		// not change the result.
		switch (mode) {
			case 0:
				this.replayHold(this.x, this.y, this.expectedSeq, service);
				break;
			default:
				this.replayHoldDefault(this.x, this.y, this.expectedSeq, service);
		}
	}

	private void replayHold(float probeX, float probeY, int expectedSeq, ReaderService service) {
		service.tapOcrItem(probeX, probeY, 220L, expectedSeq, true);
	}

	private void replayHoldDefault(float x, float y, int expectedSeq, ReaderService service) {
		service.tapOcrItem(x, y, 220L, expectedSeq, true);
	}
}
