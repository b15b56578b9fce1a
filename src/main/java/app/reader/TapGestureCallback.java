/*
 * Receives the result of one dispatched OCR tap gesture and logs it with a one-based tap number,
 * position, duration and elapsed time. A cancelled first attempt is retried once at the alternate
 * coordinates. A cancelled retry or any completion only logs.
 */
package app.reader;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.os.SystemClock;

import com.bralavan.screenreader.service.ReaderService;

public final class TapGestureCallback extends AccessibilityService.GestureResultCallback {
    public final int tapIndex;
    public final boolean retry;
    public final long durationMs;
    public final float x;
    public final float y;
    public final float retryX;
    public final float retryY;
    public final long startedAt;
    public final ReaderService service;

    /**
     * startedAt must come from SystemClock.uptimeMillis, since both callbacks subtract it from
     * that clock to report elapsed time.
     */
    public TapGestureCallback(int tapIndex, boolean retry, float x, float y, long durationMs, long startedAt, ReaderService service, float retryX, float retryY) {
        this.tapIndex = tapIndex;
        this.retry = retry;
        this.x = x;
        this.y = y;
        this.durationMs = durationMs;
        this.startedAt = startedAt;
        this.service = service;
        this.retryX = retryX;
        this.retryY = retryY;
    }

    @Override // android.accessibilityservice.AccessibilityService.GestureResultCallback
    public void onCancelled(GestureDescription description) {
        // Coordinates are cast to int for the log only; the stored floats are unchanged.
        DiagnosticLog.logLine("ocr tap #" + (this.tapIndex + 1) + (this.retry ? " retry" : "") + " at " + ((int) this.x) + "," + ((int) this.y) + " (" + this.durationMs + " ms): CANCELLED after " + (SystemClock.uptimeMillis() - this.startedAt) + " ms");
        if (!this.retry) {
            ReaderService readerService = this.service;
            // The retry runs 150 ms later through a GestureTask with the retry coordinates and the
            // same tap index. Only callbacks built with retry false schedule it, so a retry that
            // is cancelled again stops here.
            readerService.mainHandler.postDelayed(new GestureTask(readerService, this.retryX, this.retryY, this.tapIndex, 1), 150L);
        }
    }

    @Override // android.accessibilityservice.AccessibilityService.GestureResultCallback
    public void onCompleted(GestureDescription description) {
        DiagnosticLog.logLine("ocr tap #" + (this.tapIndex + 1) + (this.retry ? " retry" : "") + " at " + ((int) this.x) + "," + ((int) this.y) + " (" + this.durationMs + " ms): completed in " + (SystemClock.uptimeMillis() - this.startedAt) + " ms");
    }
}
