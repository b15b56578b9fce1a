/*
 * Confirm handler for a multi-choice dialog that assigns one sound file to the checked events of a
 * VoicePack. It loads the pack's map and points each checked event name at the file. An unchecked
 * event is removed only if it currently points at this same file, so mappings to other files
 * survive. It then saves the map, resets the service caches and re-renders the screen.
 */
package app.actions;

import android.content.DialogInterface;

import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import app.reader.SoundBank;
import app.reader.VoicePack;

import java.util.Properties;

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
        Intrinsics.checkNotNullParameter(voicePack, "$p");
        boolean[] on = this.checked;
        Intrinsics.checkNotNullParameter(on, "$on");
        String file = this.file;
        Intrinsics.checkNotNullParameter(file, "$file");
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        Properties properties = voicePack.loadMap();
        // The loop covers the 97 entries of SoundBank.EVENT_NAMES by index, so checked must hold
        // at least 97 flags in that order. For example, an unchecked event mapped to another file
        // is left as it is.
        for (int i2 = 0; i2 < 97; i2++) {
            String eventName = SoundBank.EVENT_NAMES[i2];
            if (on[i2]) {
                properties.setProperty(eventName, file);
            } else if (Intrinsics.areEqual(properties.getProperty(eventName), file)) {
                properties.remove(eventName);
            }
        }
        // The map is saved before the caches are reset and the screen is re-rendered, so those
        // steps run after the new map is stored.
        voicePack.saveMap(properties);
        mainActivity.resetServiceCaches();
        mainActivity.renderTopScreen();
    }
}
