/*
 * Result callback for choice dialogs, with three behaviors chosen by kind. Kind 0 stores a volume
 * for one sound event, kind 1 edits or deletes one saved ReaderSettings entry, and any other kind
 * toggles a number in a disabled set and saves that set. The first constructor always builds kind
 * 0 for a MainActivity. The second takes target, index and kind in that order, and target must be
 * of the type its kind casts to.
 */
package app.actions;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import app.reader.SoundBank;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public final class OptionSelectHandler extends Lambda implements Function1 {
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
                // The dialog rows are 0% to 100% in steps of 10, so row 7 is stored as "70" under
                // ec_vol_ plus the event name. The event's sound is reapplied afterwards.
                int volume = ((Number) obj).intValue();
                Core.INSTANCE.set("ec_vol_" + SoundBank.EVENT_NAMES[this.index], String.valueOf(volume * 10));
                int[] labels = MainActivity.navGroupLabels;
                ((MainActivity) this.target).applySoundChange(this.index);
                return Unit.INSTANCE;
            case 1:
                int choice = ((Number) obj).intValue();
                ReaderSettings readerSettings = (ReaderSettings) this.target;
                int i = this.index;
                // Row 0 edits the entry, and any other row deletes it.
                if (choice == 0) {
                    ReaderSettings.editEntry(readerSettings, i);
                } else {
                    String[] names = ReaderSettings.GRANULARITY_NAMES;
                    JSONArray entries = ReaderSettings.loadEntries();
                    // JSONArray.remove shifts the later entries down one place. The array is saved
                    // before the toast, and the screen is re-rendered afterwards so the list
                    // matches.
                    entries.remove(i);
                    ReaderSettings.saveEntries(readerSettings, entries);
                    String text = readerSettings.getText(R.string.pr_deleted);
                    MainActivity mainActivity = readerSettings.activity;
                    mainActivity.toast(text);
                    mainActivity.renderTopScreen();
                }
                return Unit.INSTANCE;
            default:
                boolean enabled = ((Boolean) obj).booleanValue();
                Set set = (Set) this.target;
                int i2 = this.index;
                // The target set is changed in place. Enabling removes the number from the
                // disabled set, and disabling adds it.
                if (enabled) {
                    set.remove(i2);
                } else {
                    set.add(i2);
                }
                Core core = Core.INSTANCE;
                Intrinsics.checkNotNullParameter(set, "<this>");
                List list;
                // Sets with more than one element are sorted ascending before joining, so {9, 2,
                // 5} is saved as "2,5,9" whatever the set's iteration order.
                if (set.size() <= 1) {
                    list = CollectionsKt.toList(set);
                } else {
                    Comparable[] sorted = (Comparable[]) set.toArray(new Comparable[0]);
                    if (sorted.length > 1) {
                        Arrays.sort(sorted);
                    }
                    list = ArraysKt.asList(sorted);
                }
                // A limit of -1 means every element is joined with no truncation.
                String joined = CollectionsKt.joinToString(list, ",", "", "", -1, "...", null);
                core.set("rc_disabled", joined);
                return Unit.INSTANCE;
        }
    }
}
