/*
 * Logs how a dispatched OCR tap ended: its one-based number, style name, start position cut to
 * whole pixels and elapsed milliseconds. It then calls finisher whether the gesture completed or
 * was cancelled. The elapsed figure is SystemClock.uptimeMillis minus startMs, so startMs must
 * come from that same clock. For example, startMs 5000 and a finish at 5085 log "completed in 85
 * ms".
 */
package app.reader;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.os.SystemClock;

import java.io.File;
import kotlin.jvm.functions.Function0;

public final class OcrTapCallback extends AccessibilityService.GestureResultCallback {
    public final int index;
    public final TapStyle style;
    public final float startX;
    public final float startY;
    /**
     * Must be an uptimeMillis reading, because both handlers subtract it from that clock.
     */
    public final long startMs;
    public final Function0 finisher;

    public OcrTapCallback(int index, TapStyle style, float startX, float startY, long startMs, DelayedPost finisher) {
        super();
        this.index = index;
        this.style = style;
        this.startX = startX;
        this.startY = startY;
        this.startMs = startMs;
        this.finisher = finisher;
    }

    @Override
    public final void onCancelled(GestureDescription g) {
        File logFile = DiagnosticLog.logFile;
        StringBuilder builder = new StringBuilder();
        builder.append("ocr tap #");
        builder.append(this.index + 1);
        builder.append(" style ");
        builder.append(this.style.gestureName);
        builder.append(" at ");
        // The cast to int drops the fraction, so 120.7 is logged as 120.
        builder.append((int)this.startX);
        builder.append(",");
        builder.append((int)this.startY);
        builder.append(": CANCELLED after ");
        builder.append(SystemClock.uptimeMillis() - this.startMs);
        builder.append(" ms");
        DiagnosticLog.logLine(builder.toString());
        // finisher runs only after the line is logged, the same as on completion.
        this.finisher.invoke();
    }

    @Override
    public final void onCompleted(GestureDescription g) {
        File logFile = DiagnosticLog.logFile;
        StringBuilder builder = new StringBuilder();
        builder.append("ocr tap #");
        builder.append(this.index + 1);
        builder.append(" style ");
        builder.append(this.style.gestureName);
        builder.append(" at ");
        builder.append((int)this.startX);
        builder.append(",");
        builder.append((int)this.startY);
        builder.append(": completed in ");
        builder.append(SystemClock.uptimeMillis() - this.startMs);
        builder.append(" ms");
        DiagnosticLog.logLine(builder.toString());
        this.finisher.invoke();
    }
}
