/*
 * Supplies one Comparator class whose ordering is chosen by kind, so window, sample, file and pack
 * lists can all be sorted with it.
 */
package app.reader;

import android.view.accessibility.AccessibilityWindowInfo;

import kotlin.jvm.internal.Intrinsics;
import app.util.UtilsKt;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

/**
 * kind picks the ordering. 0, 2 and 3 sort windows by layer, highest first. 1 sorts freeze samples by
 * ms, highest first. 4 sorts files by name, and any other kind sorts named entries by name.
 */
public final class SortComparator implements Comparator {
    /**
     * Fixed at construction. The objects compared must match the kind, or the casts throw
     * ClassCastException.
     */
    public final int kind;

    public SortComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Passing the second object before the first reverses the natural order, so the
                // largest layer comes first; kinds 2 and 3 repeat exactly this.
                return UtilsKt.compareValues(Integer.valueOf(((AccessibilityWindowInfo) obj2).getLayer()), Integer.valueOf(((AccessibilityWindowInfo) obj).getLayer()));
            case 1:
                // The same reversal on ms puts the largest values first.
                return UtilsKt.compareValues(((FreezeSample) obj2).ms, ((FreezeSample) obj).ms);
            case 2:
                return UtilsKt.compareValues(Integer.valueOf(((AccessibilityWindowInfo) obj2).getLayer()), Integer.valueOf(((AccessibilityWindowInfo) obj).getLayer()));
            case 3:
                return UtilsKt.compareValues(Integer.valueOf(((AccessibilityWindowInfo) obj2).getLayer()), Integer.valueOf(((AccessibilityWindowInfo) obj).getLayer()));
            case 4: {
                // Both names are lowercased with Locale.ROOT, so the order does not depend on
                // letter case or the device language. For example, "B.wav" sorts after "a.wav",
                // and names that differ only in case tie.
                String name = ((File) obj).getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                Locale locale = Locale.ROOT;
                String lowerCase = name.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                String name2 = ((File) obj2).getName();
                Intrinsics.checkNotNullExpressionValue(name2, "getName(...)");
                String lowerCase2 = name2.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                return UtilsKt.compareValues(lowerCase, lowerCase2);
            }
            default: {
                // Applies the same case-insensitive rule to packName.
                String name = ((VoicePack) obj).packName;
                Locale locale = Locale.ROOT;
                String lowerCase = name.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                String lowerCase2 = ((VoicePack) obj2).packName.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                return UtilsKt.compareValues(lowerCase, lowerCase2);
            }
        }
    }
}
