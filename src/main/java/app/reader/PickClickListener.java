/*
 * Forwards the clicked item index, boxed as an Integer, to a stored one-argument callback. $arity
 * 1 dismisses the dialog first, so the callback runs after the dialog is gone. 0 and every other
 * value leave the dialog open and only call the callback.
 */
package app.reader;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PickClickListener implements android.content.DialogInterface.OnClickListener {
    public final int $arity;
    public final Function1 picker;

    public PickClickListener(Function1 function1, int i) {
        this.$arity = i;
        this.picker = function1;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$arity) {
            case 0:
                final Function1 picker = this.picker;
                Intrinsics.checkNotNullParameter(picker, "$pick");
                // For a list item, i is the position of the tapped entry.
                picker.invoke(Integer.valueOf(i));
                break;
            case 1:
                final Function1 picker2 = this.picker;
                Intrinsics.checkNotNullParameter(picker2, "$pick");
                dialogInterface.dismiss();
                picker2.invoke(Integer.valueOf(i));
                break;
            default:
                final Function1 picker3 = this.picker;
                Intrinsics.checkNotNullParameter(picker3, "$pick");
                picker3.invoke(Integer.valueOf(i));
                break;
        }
    }
}
