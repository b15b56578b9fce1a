package app.reader;

import app.callbacks.Action;
import app.checks.Checks;

public final class LabeledAction {
    public final String label;

    public final Action action;

    public LabeledAction(String label, Action action) {
        // The label must be non-null, but the action is stored without a check.
        Checks.checkParameter(label, "label");
        this.label = label;
        this.action = action;
    }
}
