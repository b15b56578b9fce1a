/*
 * Forwards each checked-state change of a switch to onChange as a Boolean. Android also calls this
 * listener for setChecked, so createSwitch sets the initial state before attaching it.
 */
package app.actions;

import android.widget.CompoundButton;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final Function1 onChange;

    public SwitchChangeListener(Function1 function1) {
        this.onChange = function1;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        Function1 function1 = this.onChange;
        Intrinsics.checkNotNullParameter(function1, "$onChange");
        function1.invoke(Boolean.valueOf(z));
    }
}
