package app.actions;

import android.view.View;

import app.functions.Action;
import app.internal.Checks;

/**
 * Speaks the item when its view gains focus and stops it when focus is lost. A null item is
 * ignored either way.
 */
public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final Action item;
    public final FocusSpeechController controller;

    public FocusChangeListener(Action action, FocusSpeechController controller) {
        this.item = action;
        this.controller = controller;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        Action action = this.item;
        Checks.checkNotNull(action, "$item");
        FocusSpeechController controller = this.controller;
        Checks.checkNotNull(controller, "this$0");
        Object value = action.invoke();
        if (value != null) {
            if (z) {
                controller.speak(value);
            } else if (Checks.areEqual(value, controller.current)) {
                controller.cancel();
            }
        }
    }
}
