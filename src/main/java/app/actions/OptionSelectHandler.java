package app.actions;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import app.base.Done;
import app.collections.ListUtil;
import app.collections.StringArrayKt;
import app.functions.EarconListener;
import app.internal.Checks;
import app.internal.LambdaBase;
import app.reader.EarconPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Listener for choice dialogs. Kind 0 sets an event volume, kind 1 edits or deletes a
 * ReaderSettings entry, and other kinds toggle a number in a set.
 */
public final class OptionSelectHandler extends LambdaBase implements EarconListener {
    public final int kind;
    public final int index;
    public final Object target;

    public OptionSelectHandler(int i, MainActivity mainActivity) {
        super(1);
        this.kind = 0;
        this.index = i;
        this.target = mainActivity;
    }

    public OptionSelectHandler(Object obj, int i, int i2) {
        super(1);
        this.kind = i2;
        this.target = obj;
        this.index = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // The row runs from 0 to 10 and is stored times ten, so row 7 saves "70", the
                // percent shown in the picker.
                int volume = ((Number) obj).intValue();
                Core.INSTANCE.set("ec_vol_" + EarconPlayer.eventNames[this.index], String.valueOf(volume * 10));
                int[] labels = MainActivity.navGroupLabels;
                ((MainActivity) this.target).applySoundChange(this.index);
                return Done.INSTANCE;
            case 1:
                int choice = ((Number) obj).intValue();
                ReaderSettings readerSettings = (ReaderSettings) this.target;
                int i = this.index;
                // Row 0 edits the entry at index. Any other row deletes it, saves, shows a toast
                // and redraws.
                if (choice == 0) {
                    ReaderSettings.editEntry(readerSettings, i);
                } else {
                    String[] names = ReaderSettings.GRANULARITY_NAMES;
                    JSONArray entries = ReaderSettings.loadEntries();
                    entries.remove(i);
                    ReaderSettings.saveEntries(readerSettings, entries);
                    String text = readerSettings.getText(R.string.pr_deleted);
                    MainActivity mainActivity = readerSettings.activity;
                    mainActivity.toast(text);
                    mainActivity.renderTopScreen();
                }
                return Done.INSTANCE;
            default:
                boolean enabled = ((Boolean) obj).booleanValue();
                Set set = (Set) this.target;
                int i2 = this.index;
                // The set holds the disabled numbers and is changed in place, so its owner sees
                // the update. Enabling removes the number and disabling adds it.
                if (enabled) {
                    set.remove(i2);
                } else {
                    set.add(i2);
                }
                Core core = Core.INSTANCE;
                Checks.checkNotNull(set, "<this>");
                List list;
                if (set.size() <= 1) {
                    list = ListUtil.toList(set);
                } else {
                    // Sorting gives a stable stored form, e.g. {5, 2} is saved as "2,5".
                    Comparable[] sorted = (Comparable[]) set.toArray(new Comparable[0]);
                    if (sorted.length > 1) {
                        Arrays.sort(sorted);
                    }
                    list = StringArrayKt.asList(sorted);
                }
                String joined = ListUtil.joinToString(list, ",", null, null, null, 62);
                core.set("rc_disabled", joined);
                return Done.INSTANCE;
        }
    }
}
