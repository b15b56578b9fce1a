/*
 * Posted runnable that starts a whole-screen OCR pass tagged with its trigger reason, unless
 * navigation has moved on since the task was posted.
 */
package app.reader;

import com.bralavan.screenreader.service.ReaderService;

/** Starts a full-screen OCR rescan if no newer navigation happened since it was posted. */
public final class OcrRescanTask implements Runnable {
	public final ReaderService service;
	public final int expectedSeq;
	public final String triggerReason;
	public final boolean wantSensitive;

	public OcrRescanTask(ReaderService outer, int expectedSeq, String triggerReason, int triggerKind, boolean wantSensitive) {
		this.service = outer;
		this.expectedSeq = expectedSeq;
		this.triggerReason = triggerReason;
		this.wantSensitive = wantSensitive;
	}

	@Override
	public final void run() {
		// The generation is read when the task runs, not when it is posted. Any mismatch means a
		// newer navigation happened, and the task does nothing.
		if (expectedSeq == service.navCounter.generation) {
			service.getOcr();
			if (!wantSensitive) {
				service.getOcr();
			}
			DiagnosticLog.logLine("ocr rescan: reason=" + triggerReason + (wantSensitive ? " (probe)" : ""));
			// Reason and probe are set before scan starts. A true wantSensitive marks the pass as
			// a probe and adds "(probe)" to the log line.
			service.getOcr().reason = triggerReason;
			service.getOcr().probe = wantSensitive;
			service.getOcr().scan(0, 0L, "0 0 100000 100000");
		}
	}
}
