/*
 * Waits for a TextToSpeech engine to finish starting and, if it started, posts a BackgroundTask2
 * to the activity's main handler with the engine list and its row view.
 */
package app.actions;

import android.speech.tts.TextToSpeech;
import android.widget.LinearLayout;

import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import app.reader.BackgroundTask2;

import java.util.ArrayList;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final ArrayList engines;
    public final LinearLayout engineRow;
    public final MainActivity activity;

    public TtsInitListener(MainActivity mainActivity, ArrayList engines, LinearLayout engineRow) {
        this.activity = mainActivity;
        this.engines = engines;
        this.engineRow = engineRow;
    }

    @Override
    public final void onInit(int i) {
        int[] groupLabels = MainActivity.navGroupLabels;
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        ArrayList engines = this.engines;
        Intrinsics.checkNotNullParameter(engines, "$engines");
        LinearLayout engineRow = this.engineRow;
        Intrinsics.checkNotNullParameter(engineRow, "$engineRow");
        // Status 0 is TextToSpeech.SUCCESS; on any other status nothing is posted and the row
        // keeps its current content.
        if (i == 0) {
            activity.mainHandler.post(new BackgroundTask2(engines, activity, engineRow, 6));
        }
    }
}
