/*
 * Orders items in one of three ways chosen by mode. Package names are sorted by their app labels
 * as given, or by labels lowercased in the root locale so case is ignored, and AudioItems are
 * sorted by title through a supplied comparator. The list field holds the ReaderSettings in the
 * first two modes and the title comparator in the last.
 */
package app.actions;

import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import app.util.UtilsKt;

import java.util.Comparator;
import java.util.Locale;

public final class SortComparator implements Comparator {
    public final Object list;
    public final int mode;

    public SortComparator(int mode, Object listArgs) {
        this.mode = mode;
        this.list = listArgs;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.mode) {
            case 0: {
                String first = (String) a;
                ReaderSettings readerSettings = (ReaderSettings) this.list;
                MainActivity mainActivity = readerSettings.activity;
                // Mode 0 stops with NullPointerException on a null package name; mode 1 passes
                // names to appLabel unchecked.
                Intrinsics.checkNotNull(first);
                // appLabel runs for both items on every comparison, so a sort looks up labels
                // about twice per comparison.
                String firstLabel = mainActivity.appLabel(first);
                String second = (String) b;
                MainActivity mainActivity2 = readerSettings.activity;
                Intrinsics.checkNotNull(second);
                return UtilsKt.compareValues(firstLabel, mainActivity2.appLabel(second));
            }
            case 1: {
                String first = (String) a;
                ReaderSettings readerSettings = (ReaderSettings) this.list;
                String firstLabel = readerSettings.activity.appLabel(first);
                // Locale.ROOT makes the lowercasing independent of the device language, so the
                // order stays the same under any system locale.
                Locale locale = Locale.ROOT;
                String firstLower = firstLabel.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(firstLower, "toLowerCase(...)");
                String second = (String) b;
                String secondLower = readerSettings.activity.appLabel(second).toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(secondLower, "toLowerCase(...)");
                return UtilsKt.compareValues(firstLower, secondLower);
            }
            default: {
                String title = ((AudioItem) a).title;
                String title2 = ((AudioItem) b).title;
                // list must be a Comparator in this mode, and the titles are passed to it
                // unchanged.
                return ((Comparator) this.list).compare(title, title2);
            }
        }
    }
}
