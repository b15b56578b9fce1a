package app.reader;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Executor that posts each task to the ImageDescriber worker handler, so tasks run one at a time,
 * in order, on that handler's thread.
 */
public final class HandlerExecutor implements java.util.concurrent.Executor {
    @Override
    public final void execute(Runnable runnable) {
        ((Handler) ImageDescriber.workerHandler.getValue()).post(runnable);
    }
}
