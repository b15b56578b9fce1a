/*
 * Invokes the stored callback once when the dialog it is attached to is cancelled, for example by
 * a back press, without checking which dialog fired.
 */
package app.reader;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class CancelListener implements android.content.DialogInterface.OnCancelListener {
    public final Function0 cancelAction;

    public CancelListener(Function0 action) {
        this.cancelAction = action;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        final Function0 action = this.cancelAction;
        Intrinsics.checkNotNullParameter(action, "$cancelled");
        action.invoke();
    }
}
