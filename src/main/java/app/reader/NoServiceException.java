package app.reader;

/** Thrown when an action needs the running accessibility service and there is none. */
public final class NoServiceException extends RuntimeException {
    public NoServiceException() {
        super("the screen reader service is not running");
    }
}
