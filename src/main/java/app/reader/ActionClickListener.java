/*
 * Runs a stored callback when a dialog button is clicked. $arity only picks the name the null
 * check reports, "$cancelled" for 0 and "$ok" for any other value, and both paths then invoke the
 * same action once.
 */
package app.reader;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener implements android.content.DialogInterface.OnClickListener {
    public final Function0 action;
    public final int $arity;

    public ActionClickListener(Function0 action, int i) {
        this.$arity = i;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        final Function0 action;
        // The dialog and the clicked button index are ignored, so one listener can serve any
        // button.
        switch (this.$arity) {
            case 0:
                final Function0 action2 = this.action;
                Intrinsics.checkNotNullParameter(action2, "$cancelled");
                action2.invoke();
                return;
            default:
                action = this.action;
                Intrinsics.checkNotNullParameter(action, "$ok");
                break;
        }
        action.invoke();
    }
}
