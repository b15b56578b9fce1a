package app.actions;

import android.content.DialogInterface;

import com.bralavan.screenreader.ui.MainActivity;

import app.internal.Checks;
import app.reader.EarconPlayer;
import app.reader.VoicePack;

import java.util.Properties;

/**
 * Saves which events of a voice pack use file, based on a checkbox array, then refreshes service
 * caches and the screen.
 */
public final class PropertiesSaveListener implements DialogInterface.OnClickListener {
    public final VoicePack store;
    public final boolean[] checked;
    public final String file;
    public final MainActivity activity;

    public PropertiesSaveListener(VoicePack voicePack, boolean[] zArr, String str, MainActivity mainActivity) {
        this.store = voicePack;
        this.checked = zArr;
        this.file = str;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int[] labels = MainActivity.navGroupLabels;
        VoicePack voicePack = this.store;
        Checks.checkNotNull(voicePack, "$p");
        boolean[] on = this.checked;
        Checks.checkNotNull(on, "$on");
        String file = this.file;
        Checks.checkNotNull(file, "$file");
        MainActivity mainActivity = this.activity;
        Checks.checkNotNull(mainActivity, "this$0");
        Properties properties = voicePack.loadMap();
        // This covers events 0 to 96, so checked must have at least 97 entries.
        for (int i2 = 0; i2 < 97; i2++) {
            String eventName = EarconPlayer.eventNames[i2];
            if (on[i2]) {
                properties.setProperty(eventName, file);
            } else if (Checks.areEqual(properties.getProperty(eventName), file)) {
                properties.remove(eventName);
            }
        }
        voicePack.saveMap(properties);
        mainActivity.resetServiceCaches();
        mainActivity.renderTopScreen();
    }
}
