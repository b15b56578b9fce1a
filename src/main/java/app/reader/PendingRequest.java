/*
 * Pairs a text label with a no-argument callback, both fixed when the object is built.
 */
package app.reader;

import kotlin.jvm.functions.Function0;

public final class PendingRequest {
    public final String label;
    public final Function0 callback;

    public PendingRequest(String label, Function0 callback) {
        this.label = label;
        this.callback = callback;
    }
}
