/*
 * Turns the screenshot the accessibility service delivers into a spoken description for one
 * request. On failure it either schedules a delayed retry on ImageDescriber's worker handler or
 * reports a fixed message with a reason tag. On success it copies the hardware-backed image into a
 * software bitmap, then crops and compresses it with ImageDescriber.compressCrop. It sends the
 * result with the prompt through ImageDescriber.requestDescription, logs the timings and reports
 * the text. The fields carry the request context into either the retry task or onDescribeDone.
 */
package app.reader;

import com.bralavan.screenreader.lite.R;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Receives the screenshot for one AI description request. Every outcome ends in
 * ImageDescriber.onDescribeDone with requestId, except a retry, which posts a RetryDescribeTask instead.
 */
public final class ScreenshotCallback implements android.accessibilityservice.AccessibilityService.TakeScreenshotCallback {
    public final com.bralavan.screenreader.service.ReaderService service;
    public final int requestId;
    public final int[] cropRect;
    public final String apiKey;
    public final String prompt;
    /**
     * Compared with SystemClock.uptimeMillis below, so it must be taken on that clock.
     */
    public final long startTime;
    public final int attempt;

    public ScreenshotCallback(int requestId, int attempt, long startTime, com.bralavan.screenreader.service.ReaderService s, String apiKey, String prompt, int[] cropRect) {
        this.service = s;
        this.requestId = requestId;
        this.cropRect = cropRect;
        this.apiKey = apiKey;
        this.prompt = prompt;
        this.startTime = startTime;
        this.attempt = attempt;
    }

    public final void onFailure(int errorCode) {
        // 3: screenshot requested too soon after the previous one, retried with a growing delay
        if (errorCode == 3 && this.attempt < 3) {
            boolean describing = ImageDescriber.describing;
            android.os.Handler w = (android.os.Handler) ImageDescriber.workerHandler.getValue();
            com.bralavan.screenreader.service.ReaderService s = this.service;
            String key = this.apiKey;
            int[] crop = this.cropRect;
            String prompt = this.prompt;
            int requestId = this.requestId;
            long startTime = this.startTime;
            int attempt = this.attempt;
            // The delay is (attempt + 1) × 400 ms, so attempt 0 waits 400 ms and attempt 2 waits
            // 1200 ms. The same attempt value is handed to RetryDescribeTask unchanged.
            w.postDelayed(new RetryDescribeTask(requestId, attempt, startTime, s, key, prompt, crop), (long) ((attempt + 1) * 400));
        } else if (errorCode == 6) {
            // 6: the screen shows a secure window
            boolean describing2 = ImageDescriber.describing;
            com.bralavan.screenreader.service.ReaderService s2 = this.service;
            int requestId2 = this.requestId;
            String secureMsg = s2.getString(R.string.ai_desc_secure);
            Intrinsics.checkNotNullExpressionValue(secureMsg, "getString(...)");
            ImageDescriber.onDescribeDone(s2, requestId2, secureMsg, "secure");
        } else {
            boolean describing3 = ImageDescriber.describing;
            com.bralavan.screenreader.service.ReaderService s3 = this.service;
            int requestId3 = this.requestId;
            String msg = s3.getString(R.string.ai_desc_fail);
            Intrinsics.checkNotNullExpressionValue(msg, "getString(...)");
            // Covers any other code, and also code 3 once attempt reaches 3. The tag carries the
            // raw value, such as code3.
            ImageDescriber.onDescribeDone(s3, requestId3, msg, "code" + errorCode);
        }
    }

    public final void onSuccess(android.accessibilityservice.AccessibilityService.ScreenshotResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        boolean describing = ImageDescriber.describing;
        android.graphics.Bitmap wrapped = null;
        android.hardware.HardwareBuffer buffer = null;
        boolean obtained = true;
        try {
            buffer = result.getHardwareBuffer();
        } catch (Throwable th0) {
            obtained = false;
        }
        // A buffer that cannot be obtained is handled like a missing bitmap.
        if (obtained) {
            Intrinsics.checkNotNull(buffer);
            // Starts true so that if isClosed itself throws, the buffer is treated as unusable and
            // is not wrapped.
            boolean skipped = true;
            try {
                skipped = buffer.isClosed();
            } catch (Throwable th) {
            }
            if (!skipped) {
                android.graphics.Bitmap bm = null;
                try {
                    bm = android.graphics.Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
                } catch (Throwable th2) {
                }
                if (bm != null) {
                    try {
                        // The ARGB_8888 copy owns its own pixel memory, so it stays usable after
                        // the hardware-backed bitmap is recycled and the buffer is closed. A
                        // failed copy leaves wrapped null.
                        android.graphics.Bitmap copied = bm.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
                        wrapped = copied;
                    } catch (Throwable th3) {
                    }
                    try {
                        bm.recycle();
                    } catch (Throwable th4) {
                        // If recycling throws, the buffer is still closed before the error
                        // propagates.
                        try {
                            buffer.close();
                        } catch (Throwable th5) {
                        }
                        throw th4;
                    }
                }
            }
            // Any path that obtained the buffer closes it here, whether or not wrapping succeeded.
            try {
                buffer.close();
            } catch (Throwable th6) {
            }
        }
        if (wrapped == null) {
            boolean describing2 = ImageDescriber.describing;
            com.bralavan.screenreader.service.ReaderService s = this.service;
            int requestId = this.requestId;
            String msg = s.getString(R.string.ai_desc_fail);
            Intrinsics.checkNotNullExpressionValue(msg, "getString(...)");
            ImageDescriber.onDescribeDone(s, requestId, msg, "no-bitmap");
            return;
        }
        byte[] jpeg = null;
        try {
            boolean describing3 = ImageDescriber.describing;
            // A null result is reported with the crop tag below. The finally recycles the copy
            // even when compressCrop throws.
            jpeg = ImageDescriber.compressCrop(wrapped, this.cropRect);
        } finally {
            wrapped.recycle();
        }
        if (jpeg == null) {
            com.bralavan.screenreader.service.ReaderService s2 = this.service;
            int requestId2 = this.requestId;
            String msg2 = s2.getString(R.string.ai_desc_fail);
            Intrinsics.checkNotNullExpressionValue(msg2, "getString(...)");
            ImageDescriber.onDescribeDone(s2, requestId2, msg2, "crop");
            return;
        }
        long aiStart = android.os.SystemClock.uptimeMillis();
        String text = null;
        try {
            // A thrown exception is only logged and leaves text null, so it takes the same path as
            // an empty reply.
            text = ImageDescriber.requestDescription(this.service, this.apiKey, jpeg, this.prompt);
        } catch (Exception e) {
            java.io.File file = DiagnosticLog.logFile;
            DiagnosticLog.logLine("ai describe: " + e.getMessage());
        }
        java.io.File file2 = DiagnosticLog.logFile;
        long j = this.startTime;
        // Shot time is aiStart minus startTime, and the call time runs from aiStart to now. For
        // example, startTime 1000, aiStart 1600 and a reply at 3100 log shot 600 ms and 1500 ms
        // for the call. ok is true only for non-blank text.
        DiagnosticLog.logLine("ai describe: shot " + (aiStart - j) + " ms, jpeg " + jpeg.length + " B, gemini " + (android.os.SystemClock.uptimeMillis() - aiStart) + " ms, ok=" + (!(text == null || StringsKt.isBlank(text))));
        boolean describing4 = ImageDescriber.describing;
        com.bralavan.screenreader.service.ReaderService s3 = this.service;
        int requestId3 = this.requestId;
        // A missing or blank reply becomes the generic failure message, but unlike the earlier
        // failures it is reported with a null tag.
        if (text == null || StringsKt.isBlank(text)) {
            text = this.service.getString(R.string.ai_desc_fail);
        }
        Intrinsics.checkNotNull(text);
        ImageDescriber.onDescribeDone(s3, requestId3, text, null);
    }
}
