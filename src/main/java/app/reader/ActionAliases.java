/*
 * Holds a fixed table of forty canonical action names, each paired with the aliases that stand for
 * it, and a map that folds ten specific names into a more general one. normalizeName reduces a
 * path or file name to lowercase words joined by single underscores, the same shape as the ASCII
 * aliases. splitWords then breaks such a string into its words. All state is static and is built
 * once in the static initializer, so it is ready before either method runs.
 */
package app.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public abstract class ActionAliases {
    /**
     * Kept in declaration order, so specific entries such as scroll_up (index 7) come before the
     * general scroll (index 11), and focus_action comes before focus. Each pair's first element is
     * the canonical name, but its alias list does not always contain that name, as ocr_done and
     * swipe_back_forth show.
     */
    public static final List<Pair<String, List<String>>> actionEntries;
    /**
     * Keys and values are all canonical names from actionEntries. A name with no key here, such as
     * tap_multi, has no more general form.
     */
    public static final Map<String, String> synonymMap;

    static {
        // Canonical names paired with the aliases that resolve to them.
        Pair[] entries = new Pair[40];
        entries[0] = new Pair("focus_action", CollectionsKt.listOf(new String[]{"focus_action", "focusactionable", "focus_actionable", "actionable", "focus_button", "button_focus", "\u53ef\u70b9\u51fb", "\u6309\u94ae"}));
        entries[1] = new Pair("first_item", CollectionsKt.listOf(new String[]{"first_item", "firstitem", "list_top", "top_item", "first", "\u7b2c\u4e00"}));
        entries[2] = new Pair("last_item", CollectionsKt.listOf(new String[]{"last_item", "lastitem", "list_bottom", "bottom_item", "last", "\u6700\u540e"}));
        entries[3] = new Pair("next_item", CollectionsKt.listOf(new String[]{"next_item", "nextitem", "next", "\u4e0b\u4e00"}));
        entries[4] = new Pair("prev_item", CollectionsKt.listOf(new String[]{"prev_item", "previous_item", "previtem", "previous", "prev", "\u4e0a\u4e00"}));
        entries[5] = new Pair("long_press", CollectionsKt.listOf(new String[]{"long_press", "longpress", "long_click", "longclick", "long_clicked", "hold", "\u957f\u6309"}));
        entries[6] = new Pair("activate", CollectionsKt.listOf(new String[]{"activate", "clicked", "click", "tap", "press", "select", "\u5355\u51fb", "\u70b9\u51fb"}));
        entries[7] = new Pair("scroll_up", CollectionsKt.listOf(new String[]{"scroll_up", "scrollup", "page_up", "\u4e0a\u6eda", "\u5411\u4e0a\u6eda\u52a8"}));
        entries[8] = new Pair("scroll_down", CollectionsKt.listOf(new String[]{"scroll_down", "scrolldown", "page_down", "\u4e0b\u6eda", "\u5411\u4e0b\u6eda\u52a8"}));
        entries[9] = new Pair("scroll_left", CollectionsKt.listOf(new String[]{"scroll_left", "scrollleft", "page_left", "\u5de6\u6eda"}));
        entries[10] = new Pair("scroll_right", CollectionsKt.listOf(new String[]{"scroll_right", "scrollright", "page_right", "\u53f3\u6eda"}));
        entries[11] = new Pair("scroll", CollectionsKt.listOf(new String[]{"scroll_tone", "scrolled", "scroll", "page", "\u6eda\u52a8", "\u7ffb\u9875"}));
        entries[12] = new Pair("edge", CollectionsKt.listOf(new String[]{"edge", "boundary", "border", "end_of_list", "limit", "bump", "\u8fb9\u754c", "\u5230\u5934"}));
        entries[13] = new Pair("error", CollectionsKt.listOf(new String[]{"error", "fail", "wrong", "invalid", "\u9519\u8bef", "\u5931\u8d25"}));
        entries[14] = new Pair("window", CollectionsKt.listOf(new String[]{"window_state", "window", "screen_change", "app_open", "open", "notification", "notify", "\u7a97\u53e3", "\u901a\u77e5"}));
        entries[15] = new Pair("toggle", CollectionsKt.listOf(new String[]{"toggle", "switch", "check", "checked", "\u5f00\u5173"}));
        entries[16] = new Pair("ocr_done", CollectionsKt.listOf(new String[]{"ocr", "recogni", "complete", "done", "\u8bc6\u522b", "\u5b8c\u6210"}));
        // The four swipe directions accept bare words, so right, left, up and down are aliases
        // here, while scroll_up and its kin belong to the scroll entries.
        entries[17] = new Pair("swipe_right", CollectionsKt.listOf(new String[]{"swipe_right", "right"}));
        entries[18] = new Pair("swipe_left", CollectionsKt.listOf(new String[]{"swipe_left", "left"}));
        entries[19] = new Pair("swipe_up", CollectionsKt.listOf(new String[]{"swipe_up", "up"}));
        entries[20] = new Pair("swipe_down", CollectionsKt.listOf(new String[]{"swipe_down", "down"}));
        entries[21] = new Pair("swipe_back_forth", CollectionsKt.listOf(new String[]{"back_forth", "backforth", "zigzag"}));
        entries[22] = new Pair("tap_multi", CollectionsKt.listOf(new String[]{"double_tap", "multi_tap", "two_finger_tap", "tap_multi"}));
        entries[23] = new Pair("hold_multi", CollectionsKt.listOf(new String[]{"hold_multi", "multi_hold"}));
        entries[24] = new Pair("swipe_multi", CollectionsKt.listOf(new String[]{"swipe_multi", "multi_swipe", "two_finger"}));
        entries[25] = new Pair("gesture", CollectionsKt.listOf(new String[]{"gesture", "swipe", "\u624b\u52bf"}));
        entries[26] = new Pair("copy_append", CollectionsKt.listOf(new String[]{"copy_append", "append"}));
        entries[27] = new Pair("copy", CollectionsKt.listOf(new String[]{"copy", "clipboard", "\u590d\u5236"}));
        entries[28] = new Pair("charger_on", CollectionsKt.listOf(new String[]{"charger_on", "charging", "power_connected", "plug_in", "plugged", "\u5145\u7535"}));
        entries[29] = new Pair("charger_off", CollectionsKt.listOf(new String[]{"charger_off", "power_disconnected", "unplug", "\u62d4\u51fa"}));
        entries[30] = new Pair("battery_low", CollectionsKt.listOf(new String[]{"battery_low", "low_battery", "battery", "\u4f4e\u7535"}));
        entries[31] = new Pair("reader_on", CollectionsKt.listOf(new String[]{"reader_on", "service_on", "start", "ready", "\u542f\u52a8"}));
        entries[32] = new Pair("reader_off", CollectionsKt.listOf(new String[]{"reader_off", "service_off", "stop", "exit", "\u5173\u95ed"}));
        entries[33] = new Pair("speech_on", CollectionsKt.listOf(new String[]{"speech_on", "voice_on", "unmute", "chime_up"}));
        entries[34] = new Pair("speech_off", CollectionsKt.listOf(new String[]{"speech_off", "voice_off", "mute", "chime_down"}));
        entries[35] = new Pair("progress", CollectionsKt.listOf(new String[]{"progress", "volume_beep", "beep", "\u8fdb\u5ea6"}));
        entries[36] = new Pair("unlock", CollectionsKt.listOf(new String[]{"unlock", "unlocked", "user_present", "\u89e3\u9501"}));
        entries[37] = new Pair("screen_off", CollectionsKt.listOf(new String[]{"screen_off", "screenoff", "lock", "locked", "sleep", "\u9501\u5c4f", "\u7184\u5c4f"}));
        entries[38] = new Pair("screen_on", CollectionsKt.listOf(new String[]{"screen_on", "screenon", "wake", "\u4eae\u5c4f"}));
        entries[39] = new Pair("focus", CollectionsKt.listOf(new String[]{"focus", "hover", "tick", "navigation", "nav", "move", "\u7126\u70b9", "\u79fb\u52a8"}));
        actionEntries = CollectionsKt.listOf(entries);
        // Specific names mapped to a more general name.
        synonymMap = MapsKt.mapOf(new Pair("scroll_up", "scroll"), new Pair("scroll_down", "scroll"),
                new Pair("scroll_left", "scroll"), new Pair("scroll_right", "scroll"),
                new Pair("focus_action", "focus"), new Pair("copy_append", "copy"),
                new Pair("swipe_right", "gesture"), new Pair("swipe_left", "gesture"),
                new Pair("swipe_up", "gesture"), new Pair("swipe_down", "gesture"));
    }

    /**
     * Splits on every underscore and drops empty pieces, so leading, trailing or doubled
     * underscores add no words. For example, __scroll__up_ gives [scroll, up], and an empty string
     * gives an empty list.
     */
    public static ArrayList splitWords(String normalized) {
        Iterable parts = StringsKt.split(normalized, new char[]{'_'}, false, 0);
        ArrayList result = new ArrayList();
        for (Object element$iv$iv : parts) {
            if (((String) element$iv$iv).length() > 0) {
                result.add(element$iv$iv);
            }
        }
        return result;
    }

    /**
     * Keeps the part after the last slash, drops the last dot and what follows it, lowercases the
     * rest and joins its words with single underscores. Example: sounds/Scroll-Up.ogg becomes
     * Scroll-Up.ogg, then Scroll-Up, then scroll-up, then scroll_up. Without a slash or a dot the
     * whole string is kept at that step, and a.b.c loses only .c.
     */
    public static String normalizeName(String name) {
        String shortName = StringsKt.substringAfterLast(name, '/', name);
        String trimmed = StringsKt.substringBeforeLast(shortName, '.', shortName);
        Locale locale = Locale.ROOT;
        String asciiLower = trimmed.toLowerCase(locale);
        // Each run of whitespace, hyphens and dots becomes one underscore. Dots can still be
        // present at this point when the name had more than one.
        Pattern compile = Pattern.compile("[\\s\\-.]+");
        String normalized = compile.matcher(asciiLower).replaceAll("_");
        // The first pass can put its underscore next to an existing one, as when a _b becomes
        // a__b, and this pass folds that to a_b.
        Pattern compile2 = Pattern.compile("_+");
        String collapsed = compile2.matcher(normalized).replaceAll("_");
        // Strips underscores at both ends, so a name made only of separators ends up as an empty
        // string.
        return StringsKt.trim(collapsed, '_');
    }
}
