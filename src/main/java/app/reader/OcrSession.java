package app.reader;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.DeferredTask;
import kotlin.jvm.functions.Function1;

// Ends the current OCR request: posts the pending callback on the main handler and,
// unless the request already finished, reports an empty result with code -2.
public final class OcrSession {
    public final ReaderService service;
    public volatile boolean done;
    public volatile Function1 callback;
    public volatile String pendingText;

    public OcrSession(ReaderService svc) {
        service = svc;
    }

    public void complete(int screens, long offset, String rect) {
        // The request counts as finished if screens is 2, text is still pending, or done was set.
        boolean finished = screens == 2 || pendingText != null || done;
        pendingText = null;
        done = false;
        Function1 cb = callback;
        if (cb != null) {
            // Cleared before posting, so a second complete doesn't post the same callback again.
            callback = null;
            try {
                service.mainHandler.post(new DeferredTask(6, cb));
            } catch (Throwable ignored) {
            }
        }
        if (!finished) {
            Core.ocrResult(-2, offset, new int[0], new boolean[0], "");
        }
    }
}
