/*
 * Turns a long press on a voice pack's view into a request for the activity to confirm deleting
 * that pack.
 */
package app.actions;

import android.view.View;

import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import app.reader.VoicePack;

public final class LongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public final VoicePack page;

    public LongClickListener(MainActivity mainActivity, VoicePack voicePack) {
        this.activity = mainActivity;
        this.page = voicePack;
    }

    @Override
    public final boolean onLongClick(View view) {
        int[] groupLabels = MainActivity.navGroupLabels;
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        VoicePack page = this.page;
        Intrinsics.checkNotNullParameter(page, "$p");
        activity.confirmDeletePack(page);
        // Returning true marks the long press as consumed, so no ordinary click is delivered for
        // the same touch.
        return true;
    }
}
