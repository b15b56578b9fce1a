/*
 * Wraps a Kotlin no-argument function as a Runnable. Kind 0 runs it and swallows any Throwable it
 * throws; any other kind runs it and lets exceptions propagate out of run.
 */
package app.reader;

import kotlin.jvm.functions.Function0;

public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Function0 callback;

    public CallbackRunnable(Function0 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Only 0 selects the quiet path; every other value, including negatives, takes the default
        // branch.
        switch (kind) {
            case 0:
                CallbackRunnable.invokeQuietly(callback);
                break;
            default:
                CallbackRunnable.invoke(callback);
                break;
        }
    }

    private static void invoke(Function0 b) {
        b.invoke();
    }

    private static void invokeQuietly(Function0 b) {
        try {
            b.invoke();
        } catch (Throwable ignored) {
        }
    }
}
