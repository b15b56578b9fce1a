package app.reader;

/**
 * Kind 0 swallows anything the callback throws. Every other kind lets it reach whoever runs this.
 */
public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final n.a_2 callback;

    public CallbackRunnable(n.a_2 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CallbackRunnable.invokeQuietly(callback);
                break;
            default:
                CallbackRunnable.invoke(callback);
                break;
        }
    }

    private static void invoke(n.a_2 b) {
        b.a();
    }

    private static void invokeQuietly(n.a_2 b) {
        try {
            b.a();
        } catch (Throwable ignored) {
        }
    }
}
