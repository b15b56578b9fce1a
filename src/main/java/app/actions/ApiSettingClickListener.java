/*
 * Click handler with two modes chosen by kind: 0 opens an input dialog for the key setting, and
 * any other value opens one for the model setting. Both dialogs are built by the activity's
 * UiBuilder and pass their result to a GeminiSettingSaver created with the same mode number,
 * preferences and activity. The saving itself happens in that saver, not here.
 */
package app.actions;

import android.content.SharedPreferences;
import android.view.View;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import app.reader.LightningAssistant;

import java.util.List;

public final class ApiSettingClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final SharedPreferences preferences;

    public ApiSettingClickListener(int i, SharedPreferences sharedPreferences, MainActivity mainActivity) {
        this.kind = i;
        this.activity = mainActivity;
        this.preferences = sharedPreferences;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SharedPreferences sharedPreferences = this.preferences;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                int[] labels = MainActivity.navGroupLabels;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Where the model branch passes the stored model, this branch passes an empty
                // string, and the saver gets mode 0.
                UiBuilder.showInputDialog$default(mainActivity.getUiBuilder(), mainActivity.str(R.string.lt_key), "", "AIza\u2026", false, new GeminiSettingSaver(0, sharedPreferences, mainActivity), 24);
                break;
            default:
                int[] labels2 = MainActivity.navGroupLabels;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                UiBuilder uiBuilder = mainActivity.getUiBuilder();
                String title = mainActivity.str(R.string.lt_model);
                List loadingCounts = LightningAssistant.endPhrases;
                // The model is read from LightningAssistant on every click, so the dialog shows
                // the latest stored value, and the saver gets mode 1.
                UiBuilder.showInputDialog$default(uiBuilder, title, LightningAssistant.getModel(mainActivity), "gemini-2.5-flash", false, new GeminiSettingSaver(1, sharedPreferences, mainActivity), 24);
                break;
        }
    }
}
