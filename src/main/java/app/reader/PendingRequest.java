package app.reader;

import app.functions.Action;

/**
 * Pairs a label with the action to run; both are fixed at construction.
 */
public final class PendingRequest {
    public final String label;
    public final Action callback;

    public PendingRequest(String label, Action callback) {
        this.label = label;
        this.callback = callback;
    }
}
