/*
 * Copies each checkbox toggle of a multi-choice dialog into a shared boolean array, so the
 * dialog's owner can read the final choices from the same array later; both modes do the same
 * write.
 */
package app.actions;

import android.content.DialogInterface;

import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class CheckedChangeListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] flags;

    public final int mode;

    public CheckedChangeListener(boolean[] on, int mode) {
        this.mode = mode;
        this.flags = on;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        boolean[] on = this.flags;
        switch (this.mode) {
            case 0:
                int[] groupLabels = MainActivity.navGroupLabels;
                Intrinsics.checkNotNullParameter(on, "$on");
                // which is the item's position, so the array needs at least as many entries as the
                // dialog has items, or this throws ArrayIndexOutOfBoundsException.
                on[which] = isChecked;
                break;
            default:
                Intrinsics.checkNotNullParameter(on, "$on");
                on[which] = isChecked;
                break;
        }
    }
}
