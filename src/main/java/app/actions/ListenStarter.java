/*
 * Runnables that act on the main activity according to a kind code. Kind 0 applies all tweaks
 * through TweakRunner and shows the outcome in a dialog, which it reaches via runOnUiThread. Kind
 * 1 and every other kind redraw the top screen.
 */
package app.actions;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.shizuku.TweakRunner;
import com.bralavan.screenreader.ui.MainActivity;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ListenStarter implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ListenStarter(int i, MainActivity mainActivity) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                String str;
                try {
                    ArrayList arrayList = TweakRunner.applyAll(activity);
                    // An empty result shows sz_nothing. Otherwise each entry becomes a "label:
                    // name" line through ActivityCallback kind 2, and the lines are joined with
                    // newlines with no item limit (-1).
                    if (arrayList.isEmpty()) {
                        str = activity.str(R.string.sz_nothing, new Object[0]);
                    } else {
                        str = CollectionsKt.joinToString(arrayList, "\n", "", "", -1, "...", new ActivityCallback(2, activity));
                    }
                } catch (Throwable error) {
                    // Any failure shows the throwable's text in the dialog instead of the summary.
                    str = error.toString();
                }
                activity.runOnUiThread(new MessageTask(activity, str, 0));
                return;
            }
            case 1: {
                MainActivity activity2 = this.activity;
                Intrinsics.checkNotNullParameter(activity2, "this$0");
                activity2.renderTopScreen();
                return;
            }
            default: {
                MainActivity activity3 = this.activity;
                Intrinsics.checkNotNullParameter(activity3, "this$0");
                activity3.renderTopScreen();
                return;
            }
        }
    }
}
