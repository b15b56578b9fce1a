package app.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Maps free-form action names to canonical names. The non-ASCII aliases are kept as escapes.
 */
public abstract class ActionAliases {
    public static final List actionEntries;
    public static final Map synonymMap;

    static {
        // Canonical names paired with the aliases that resolve to them.
        f.b_2[] entries = new f.b_2[40];
        // The array holds exactly 40 slots. Adding an entry without raising the size makes the
        // static initializer throw ArrayIndexOutOfBoundsException.
        entries[0] = new f.b_2("focus_action", g.i_2.E(new String[]{"focus_action", "focusactionable", "focus_actionable", "actionable", "focus_button", "button_focus", "\u53ef\u70b9\u51fb", "\u6309\u94ae"}));
        entries[1] = new f.b_2("first_item", g.i_2.E(new String[]{"first_item", "firstitem", "list_top", "top_item", "first", "\u7b2c\u4e00"}));
        entries[2] = new f.b_2("last_item", g.i_2.E(new String[]{"last_item", "lastitem", "list_bottom", "bottom_item", "last", "\u6700\u540e"}));
        entries[3] = new f.b_2("next_item", g.i_2.E(new String[]{"next_item", "nextitem", "next", "\u4e0b\u4e00"}));
        entries[4] = new f.b_2("prev_item", g.i_2.E(new String[]{"prev_item", "previous_item", "previtem", "previous", "prev", "\u4e0a\u4e00"}));
        entries[5] = new f.b_2("long_press", g.i_2.E(new String[]{"long_press", "longpress", "long_click", "longclick", "long_clicked", "hold", "\u957f\u6309"}));
        entries[6] = new f.b_2("activate", g.i_2.E(new String[]{"activate", "clicked", "click", "tap", "press", "select", "\u5355\u51fb", "\u70b9\u51fb"}));
        entries[7] = new f.b_2("scroll_up", g.i_2.E(new String[]{"scroll_up", "scrollup", "page_up", "\u4e0a\u6eda", "\u5411\u4e0a\u6eda\u52a8"}));
        entries[8] = new f.b_2("scroll_down", g.i_2.E(new String[]{"scroll_down", "scrolldown", "page_down", "\u4e0b\u6eda", "\u5411\u4e0b\u6eda\u52a8"}));
        entries[9] = new f.b_2("scroll_left", g.i_2.E(new String[]{"scroll_left", "scrollleft", "page_left", "\u5de6\u6eda"}));
        entries[10] = new f.b_2("scroll_right", g.i_2.E(new String[]{"scroll_right", "scrollright", "page_right", "\u53f3\u6eda"}));
        entries[11] = new f.b_2("scroll", g.i_2.E(new String[]{"scroll_tone", "scrolled", "scroll", "page", "\u6eda\u52a8", "\u7ffb\u9875"}));
        entries[12] = new f.b_2("edge", g.i_2.E(new String[]{"edge", "boundary", "border", "end_of_list", "limit", "bump", "\u8fb9\u754c", "\u5230\u5934"}));
        entries[13] = new f.b_2("error", g.i_2.E(new String[]{"error", "fail", "wrong", "invalid", "\u9519\u8bef", "\u5931\u8d25"}));
        entries[14] = new f.b_2("window", g.i_2.E(new String[]{"window_state", "window", "screen_change", "app_open", "open", "notification", "notify", "\u7a97\u53e3", "\u901a\u77e5"}));
        entries[15] = new f.b_2("toggle", g.i_2.E(new String[]{"toggle", "switch", "check", "checked", "\u5f00\u5173"}));
        // "recogni" is a stem. "complete" and "done" also land here.
        entries[16] = new f.b_2("ocr_done", g.i_2.E(new String[]{"ocr", "recogni", "complete", "done", "\u8bc6\u522b", "\u5b8c\u6210"}));
        // Bare direction words belong to the swipe entries. The scroll entries list none of them.
        entries[17] = new f.b_2("swipe_right", g.i_2.E(new String[]{"swipe_right", "right"}));
        entries[18] = new f.b_2("swipe_left", g.i_2.E(new String[]{"swipe_left", "left"}));
        entries[19] = new f.b_2("swipe_up", g.i_2.E(new String[]{"swipe_up", "up"}));
        entries[20] = new f.b_2("swipe_down", g.i_2.E(new String[]{"swipe_down", "down"}));
        entries[21] = new f.b_2("swipe_back_forth", g.i_2.E(new String[]{"back_forth", "backforth", "zigzag"}));
        // "double_tap" resolves to tap_multi, not activate.
        entries[22] = new f.b_2("tap_multi", g.i_2.E(new String[]{"double_tap", "multi_tap", "two_finger_tap", "tap_multi"}));
        entries[23] = new f.b_2("hold_multi", g.i_2.E(new String[]{"hold_multi", "multi_hold"}));
        entries[24] = new f.b_2("swipe_multi", g.i_2.E(new String[]{"swipe_multi", "multi_swipe", "two_finger"}));
        entries[25] = new f.b_2("gesture", g.i_2.E(new String[]{"gesture", "swipe", "\u624b\u52bf"}));
        entries[26] = new f.b_2("copy_append", g.i_2.E(new String[]{"copy_append", "append"}));
        entries[27] = new f.b_2("copy", g.i_2.E(new String[]{"copy", "clipboard", "\u590d\u5236"}));
        entries[28] = new f.b_2("charger_on", g.i_2.E(new String[]{"charger_on", "charging", "power_connected", "plug_in", "plugged", "\u5145\u7535"}));
        entries[29] = new f.b_2("charger_off", g.i_2.E(new String[]{"charger_off", "power_disconnected", "unplug", "\u62d4\u51fa"}));
        // A bare "battery" counts as battery_low.
        entries[30] = new f.b_2("battery_low", g.i_2.E(new String[]{"battery_low", "low_battery", "battery", "\u4f4e\u7535"}));
        entries[31] = new f.b_2("reader_on", g.i_2.E(new String[]{"reader_on", "service_on", "start", "ready", "\u542f\u52a8"}));
        entries[32] = new f.b_2("reader_off", g.i_2.E(new String[]{"reader_off", "service_off", "stop", "exit", "\u5173\u95ed"}));
        entries[33] = new f.b_2("speech_on", g.i_2.E(new String[]{"speech_on", "voice_on", "unmute", "chime_up"}));
        entries[34] = new f.b_2("speech_off", g.i_2.E(new String[]{"speech_off", "voice_off", "mute", "chime_down"}));
        entries[35] = new f.b_2("progress", g.i_2.E(new String[]{"progress", "volume_beep", "beep", "\u8fdb\u5ea6"}));
        entries[36] = new f.b_2("unlock", g.i_2.E(new String[]{"unlock", "unlocked", "user_present", "\u89e3\u9501"}));
        entries[37] = new f.b_2("screen_off", g.i_2.E(new String[]{"screen_off", "screenoff", "lock", "locked", "sleep", "\u9501\u5c4f", "\u7184\u5c4f"}));
        entries[38] = new f.b_2("screen_on", g.i_2.E(new String[]{"screen_on", "screenon", "wake", "\u4eae\u5c4f"}));
        entries[39] = new f.b_2("focus", g.i_2.E(new String[]{"focus", "hover", "tick", "navigation", "nav", "move", "\u7126\u70b9", "\u79fb\u52a8"}));
        actionEntries = g.i_2.E(entries);
        // Specific names mapped to a more general name.
        synonymMap = g.s_2.E(new f.b_2("scroll_up", "scroll"), new f.b_2("scroll_down", "scroll"),
                new f.b_2("scroll_left", "scroll"), new f.b_2("scroll_right", "scroll"),
                new f.b_2("focus_action", "focus"), new f.b_2("copy_append", "copy"),
                new f.b_2("swipe_right", "gesture"), new f.b_2("swipe_left", "gesture"),
                new f.b_2("swipe_up", "gesture"), new f.b_2("swipe_down", "gesture"));
    }

    /**
     * Keeps only the non-empty parts of the split, so no blank words come back.
     */
    public static ArrayList splitWords(String normalized) {
        Iterable parts = s.g_2.Y(normalized, new char[]{'_'}, 0, 6);
        ArrayList result = new ArrayList();
        for (Object element$iv$iv : parts) {
            if (((String) element$iv$iv).length() > 0) {
                result.add(element$iv$iv);
            }
        }
        return result;
    }

    /**
     * Example: "Scroll - Up" becomes "scroll_up". Lowercasing uses Locale.ROOT so the result
     * doesn't depend on the device language.
     */
    public static String normalizeName(String name) {
        String shortName = s.g_2.b0(name, '/', name);
        String trimmed = s.g_2.d0(shortName);
        Locale locale = Locale.ROOT;
        String asciiLower = trimmed.toLowerCase(locale);
        Pattern compile = Pattern.compile("[\\s\\-.]+");
        String normalized = compile.matcher(asciiLower).replaceAll("_");
        Pattern compile2 = Pattern.compile("_+");
        // Collapses runs of underscores that were already in the name, which the first pattern
        // leaves alone.
        String collapsed = compile2.matcher(normalized).replaceAll("_");
        return s.g_2.h0(collapsed, '_');
    }
}
