/*
 * Runs the stored callback whenever the attached dialog is dismissed, whether by a button, a back
 * press or a dismiss call; UiBuilder.showListDialog attaches it with its close action.
 */
package app.actions;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final Function0 onClose;

    public DismissListener(Function0 action) {
        this.onClose = action;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        Function0 action = this.onClose;
        Intrinsics.checkNotNullParameter(action, "$onClose");
        action.invoke();
    }
}
