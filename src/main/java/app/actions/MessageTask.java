/*
 * Runnable that shows text in the main activity. Kind 0 shows an alert dialog titled sz_apply with
 * an OK button; any other kind shows a toast.
 */
package app.actions;

import android.app.AlertDialog;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MessageTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String text;

    public MessageTask(MainActivity mainActivity, String str, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                String txt = this.text;
                Intrinsics.checkNotNullParameter(txt, "$txt");
                try {
                    // No dialog is shown while the activity is finishing. Any throwable from
                    // building or showing the dialog is swallowed, so run never fails.
                    if (!mainActivity.isFinishing()) {
                        new AlertDialog.Builder(mainActivity)
                                .setTitle(mainActivity.str(R.string.sz_apply))
                                .setMessage(txt)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                } catch (Throwable ignored) {
                }
                return;
            }
            default: {
                MainActivity mainActivity2 = this.activity;
                Intrinsics.checkNotNullParameter(mainActivity2, "this$0");
                String t = this.text;
                Intrinsics.checkNotNullParameter(t, "$t");
                // ActivityCallback's default kind posts this task with kind 1 on the main handler,
                // which shows the text as a toast.
                mainActivity2.toast(t);
                return;
            }
        }
    }
}
