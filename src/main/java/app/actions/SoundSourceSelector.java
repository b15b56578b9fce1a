/*
 * Applies the row picked in the per-event sound list from SoundPickerTask and writes to Core under
 * keys made of a prefix plus the event's name. Rows are 0 for default and 1 for silent, tone rows
 * start at 2, and the file, volume and reset rows follow from sources.size() + 2. The default,
 * silent, tone and reset rows reapply the event's sound. The file row opens the import screen
 * instead, and the volume row opens a second dialog handled by OptionSelectHandler.
 */
package app.actions;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import app.reader.SoundBank;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SoundSourceSelector extends Lambda implements Function1 {
    public final int position;
    public final MainActivity activity;
    public final List sources;
    public final String name;
    public final int volume;

    public SoundSourceSelector(int i, MainActivity mainActivity, List list, String str, int i2) {
        super(1);
        this.position = i;
        this.activity = mainActivity;
        this.sources = list;
        this.name = str;
        this.volume = i2;
    }

    @Override
    public final Object invoke(Object obj) {
        int choice = ((Number) obj).intValue();
        String[] eventNames = SoundBank.EVENT_NAMES;
        MainActivity mainActivity = this.activity;
        int i = this.position;
        // An empty source is what SoundPickerTask reads as the default row.
        if (choice == 0) {
            Core.INSTANCE.set("ec_src_" + eventNames[i], "");
            int[] labels = MainActivity.navGroupLabels;
            mainActivity.applySoundChange(i);
        } else {
            if (choice == 1) {
                Core.INSTANCE.set("ec_src_" + eventNames[i], "silent");
                int[] labels = MainActivity.navGroupLabels;
                mainActivity.applySoundChange(i);
            } else if (choice >= this.sources.size() + 2) {
                // With 97 tones this is row 99. Row 100 is volume, and any later row falls through
                // to reset.
                if (choice == this.sources.size() + 2) {
                    // The event's index is recorded before the import screen is pushed.
                    mainActivity.pendingSoundSlot = i;
                    mainActivity.pushScreen("import_sounds");
                } else if (choice == this.sources.size() + 3) {
                    String title = mainActivity.str(R.string.snd_volume_of, this.name, Integer.valueOf(this.volume));
                    // This builds 11 rows from 0% to 100% in steps of 10, with none preselected.
                    // OptionSelectHandler kind 0 multiplies the chosen row by 10 to store the
                    // volume.
                    IntRange range = new IntRange(0, 10);
                    ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                    Iterator it = range.iterator();
                    while (((IntProgressionIterator) it).hasNext()) {
                        arrayList.add(((IntProgressionIterator) it).nextInt() * 10 + "%");
                    }
                    mainActivity.getUiBuilder().showChoiceDialog(title, arrayList, -1, new OptionSelectHandler(i, mainActivity));
                } else {
                    // Reset empties the source, name and volume keys for this event.
                    Iterator it2 = CollectionsKt.listOf(new String[]{"ec_src_", "ec_name_", "ec_vol_"}).iterator();
                    while (it2.hasNext()) {
                        Core.INSTANCE.set(((String) it2.next()) + eventNames[i], "");
                    }
                    int[] labels = MainActivity.navGroupLabels;
                    mainActivity.applySoundChange(i);
                    mainActivity.toast(mainActivity.str(R.string.snd_reset_done, this.name));
                }
            } else {
                // Row 7 takes sources.get(5) and stores "tone:5", which SoundPickerTask maps back
                // to row 7.
                Core.INSTANCE.set("ec_src_" + eventNames[i], "tone:" + this.sources.get(choice - 2));
                int[] labels = MainActivity.navGroupLabels;
                mainActivity.applySoundChange(i);
            }
        }
        return Unit.INSTANCE;
    }
}
