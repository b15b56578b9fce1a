/*
 * Handles a row click in a list dialog of gesture entries for one group. Rows before index open
 * that entry's action menu, the row at index opens the menu for adding a gesture, and any later
 * row asks the user to confirm before resetting the group.
 */
package app.actions;

import android.content.DialogInterface;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import app.reader.ActionListener;

public final class ItemClickListener implements DialogInterface.OnClickListener {
    public final String group;
    public final MainActivity activity;

    public final int index;

    public ItemClickListener(MainActivity mainActivity, String group, int index) {
        this.index = index;
        this.activity = mainActivity;
        this.group = group;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int[] groupLabels = MainActivity.navGroupLabels;
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        String group = this.group;
        Intrinsics.checkNotNullParameter(group, "$g");
        int i = this.index;
        // For example, with index 3, rows 0 to 2 are existing entries, row 3 adds a gesture and
        // row 4 resets.
        if (which < i) {
            activity.showActionMenu(group, which);
            return;
        }
        if (which != i) {
            // The reset runs only if the user confirms, through SettingsTask in mode 0 with this
            // group.
            activity.getUiBuilder().showConfirmDialog(activity.str(R.string.gx_reset), activity.str(R.string.gx_reset_confirm, activity.titleFor(group)), activity.str(R.string.rd_reset_do), new SettingsTask(group, activity, 0));
        } else {
            ActionListener actionLambda2 = new ActionListener(activity, group, 6);
            activity.showGestureAddMenu(actionLambda2);
        }
    }
}
