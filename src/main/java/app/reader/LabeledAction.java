/*
 * Pairs a label, checked non-null at construction, with an action function that is not checked and
 * may be null.
 */
package app.reader;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class LabeledAction {
    public final String label;

    public final Function0 action;

    public LabeledAction(String label, Function0 action) {
        Intrinsics.checkNotNullParameter(label, "label");
        this.label = label;
        this.action = action;
    }
}
