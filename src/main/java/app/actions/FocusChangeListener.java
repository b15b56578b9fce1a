/*
 * Forwards view focus changes to a shared FocusSpeechController. Gaining focus speaks the view's
 * item, and losing focus stops speech only if the controller is still on that same item.
 */
package app.actions;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final Function0 item;
    public final FocusSpeechController controller;

    public FocusChangeListener(Function0 action, FocusSpeechController controller) {
        this.item = action;
        this.controller = controller;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        Function0 action = this.item;
        Intrinsics.checkNotNullParameter(action, "$item");
        FocusSpeechController controller = this.controller;
        Intrinsics.checkNotNullParameter(controller, "this$0");
        // The item is fetched on every change. A null item does nothing, whether focus is gained
        // or lost.
        Object value = action.invoke();
        if (value != null) {
            if (z) {
                controller.speak(value);
            } else if (Intrinsics.areEqual(value, controller.current)) {
                // The equality check keeps a view that is losing focus from cutting off speech
                // that another item has since started.
                controller.cancel();
            }
        }
    }
}
