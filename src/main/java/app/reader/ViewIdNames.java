/*
 * Word lists and a helper for turning view id names into readable words: common id prefixes,
 * generic layout words to drop, and addWord, which flushes one collected word into a list.
 */
package app.reader;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import app.util.UtilsKt;
import kotlin.collections.CollectionsKt;

public abstract class ViewIdNames {
    public static final List<String> idPrefixes = CollectionsKt.listOf(new String[]{"btn_", "button_", "iv_", "img_", "image_", "ic_", "icon_", "action_", "fab_", "tv_", "txt_", "text_", "label_", "lbl_", "menu_", "nav_", "tab_", "chip_", "toggle_", "switch_", "cb_", "check_", "radio_", "seek_", "slider_", "progress_", "bar_", "toolbar_", "appbar_"});
    public static final Set genericWords = UtilsKt.setOf(new String[]{"view", "layout", "container", "root", "content", "main", "frame", "linear", "relative", "constraint", "scroll", "recycler", "list", "grid", "group", "wrapper", "holder", "item", "row", "col", "column", "stub", "space", "divider", "backdrop", "scrim", "overlay"});

    // Moves the collected word into the list, skipping single digits and generic layout words.
    public static final void addWord(StringBuilder sb, ArrayList arrayList) {
        // An empty builder adds nothing. Otherwise the builder is always cleared, whether or not
        // the word is kept.
        if (sb.length() == 0) {
            return;
        }
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
        sb.setLength(0);
        // Only a lone digit is dropped; "12" is kept.
        if (sb2.length() == 1 && Character.isDigit(sb2.charAt(0))) {
            return;
        }
        String lowerCase = sb2.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // The test ignores case because the word is lowercased first. "View" and "LAYOUT" are
        // dropped, while "Play" is added as "play".
        if (genericWords.contains(lowerCase)) {
            return;
        }
        String lowerCase2 = sb2.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
        arrayList.add(lowerCase2);
    }
}
