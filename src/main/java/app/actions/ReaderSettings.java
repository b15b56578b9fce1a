package app.actions;

import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import app.reader.OcrTapCheck;
import app.reader.SwitchSupplier;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings pages kept in the core: pronunciation dictionary and custom labels ("pron",
 * "dict"), notification reading ("notif", "notif_h") and app profiles ("profiles", "prof:pkg").
 * Made by MainActivity, which builds the page on top of its stack through {@link #buildPage}.
 */
public final class ReaderSettings {
    /**
     * Reading granularities, parallel to GRANULARITY_LABEL_IDS. The core's local menu offers them
     * as "GRAN:n", and rc_disabled lists the numbers that are switched off.
     */
    public static final String[] GRANULARITY_NAMES = {"DEFAULT", "CHARACTER", "WORD", "LINE", "PARAGRAPH",
            "WINDOW", "HEADING", "LINK", "CONTROL", "LIST", "BUTTON", "EDIT", "CHECKBOX", "TABLE", "LANDMARK",
            "IMAGE"};
    public static final int[] GRANULARITY_LABEL_IDS = {R.string.gran_default, R.string.gran_character,
            R.string.gran_word, R.string.gran_line, R.string.gran_paragraph, R.string.gran_window,
            R.string.gran_heading, R.string.gran_link, R.string.gran_control, R.string.gran_list,
            R.string.gran_button, R.string.gran_edit, R.string.gran_checkbox, R.string.gran_table,
            R.string.gran_landmark, R.string.gran_image};
    /** The granularities a READER_NAV action moves by: the element types from HEADING on. */
    public static final NavRange VERSION = new NavRange(6, GRANULARITY_NAMES.length - 1);

    /** A range of GRANULARITY_NAMES indices, first and last included. */
    public static final class NavRange {
        public final int first;
        public final int last;

        public NavRange(int first, int last) {
            this.first = first;
            this.last = last;
        }
    }

    /** Values of "punctuation" and "numbers", parallel to their labels. */
    public static final String[] PUNCTUATION_VALUES = {"none", "some", "most", "all"};
    public static final int[] PUNCTUATION_LABELS = {R.string.pr_punct_none, R.string.pr_punct_some,
            R.string.pr_punct_most, R.string.pr_punct_all};
    public static final String[] NUMBER_VALUES = {"default", "digits", "words"};
    public static final int[] NUMBER_LABELS = {R.string.pr_num_default, R.string.pr_num_digits,
            R.string.pr_num_words};
    private static final int[] NOTIFY_MODE_LABELS = {R.string.nt_mode_all, R.string.nt_mode_title,
            R.string.nt_mode_app, R.string.nt_mode_off};
    /** Speech rates a profile can set, in percent. */
    private static final String[] PROFILE_RATES = {"50", "75", "100", "125", "150", "175", "200", "250", "300"};

    /** Backups and label files larger than this many characters are refused, as for settings. */
    private static final int MAX_FILE_CHARS = 4000000;

    public final MainActivity activity;
    /** Values of "notif_read" and of the notif_apps map; NotifAppSetter takes a fifth choice as "same as general". */
    public final List<String> notifyModes = Collections.unmodifiableList(Arrays.asList("all", "title", "app", "off"));

    public ReaderSettings(MainActivity activity) {
        this.activity = activity;
    }

    /** A localized string in the app language. */
    public String getText(int resId, Object... args) {
        return activity.str(resId, args);
    }

    /** The Kotlin callers' name for {@link #getText}. */
    public String text(int resId, Object... args) {
        return activity.str(resId, args);
    }

    /** One line for a pronunciation entry: "from → to". */
    public String formatEntry(JSONObject entry) {
        return getText(R.string.pr_entry, entry.optString("from"), entry.optString("to"));
    }

    public List<String> notifyModeNames() {
        ArrayList<String> names = new ArrayList<>(NOTIFY_MODE_LABELS.length);
        for (int id : NOTIFY_MODE_LABELS) {
            names.add(getText(id));
        }
        return names;
    }

    /**
     * Asks for the text to replace (prefilled for an existing entry); OcrTapCheck then asks for
     * the replacement, ActionEditTask for the options and ReplacementRuleSaver saves. -1 adds an entry.
     */
    public void editEntry(int position) {
        JSONArray entries = loadEntries();
        JSONObject entry = position >= 0 ? entries.optJSONObject(position) : null;
        if (entry == null) {
            entry = new JSONObject();
            position = -1;
        }
        UiBuilder.showInputDialog$default(activity.getUiBuilder(), getText(R.string.pr_from), entry.optString("from"),
                null, false, new OcrTapCheck(this, entry, position, entries), 28);
    }

    public static void editEntry(ReaderSettings settings, int position) {
        settings.editEntry(position);
    }

    /** The pronunciation entries ({from, to, word, case, regex}); empty while the core is not loaded. */
    public static JSONArray loadEntries() {
        return parseArray(Core.INSTANCE.call(Core.EV_PRON_GET, 0L, 0, null), null);
    }

    /** Stores the entries; the core answers "added,total,badRegexCount", or null while it is not loaded. */
    public static String saveEntries(ReaderSettings settings, JSONArray entries) {
        return Core.INSTANCE.call(Core.EV_PRON_SET, 0L, 0, entries.toString());
    }

    /** The custom labels, as a bare array or the {"labels": [...]} form. */
    public static JSONArray loadLabels() {
        return parseArray(Core.INSTANCE.call(Core.EV_LABELS_GET, 0L, 0, null), "labels");
    }

    /** Package name to notification mode; "" is stored for an empty map. */
    public static JSONObject loadNotifApps() {
        return parseObject(Core.INSTANCE.get("notif_apps"));
    }

    /** The profile of one app: {"settings": {...}, "gestures": {name: [action]}}; empty when there is none. */
    public static JSONObject loadProfile(String pkg) {
        return parseObject(Core.INSTANCE.call(Core.EV_PROFILE_GET, 0L, 0, pkg));
    }

    /** Stores the profile of one app; the core takes "pkg\njson". */
    public static void saveProfile(ReaderSettings settings, String pkg, JSONObject profile) {
        Core.INSTANCE.call(Core.EV_PROFILE_SET, 0L, 0, pkg + "\n" + profile);
    }

    /** Writes text to a picked document, truncating it first, and reports io_saved or io_failed. */
    public void writeTextFile(Uri uri, String text) {
        int message = R.string.io_failed;
        try {
            OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt");
            if (out != null) {
                try {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                message = R.string.io_saved;
            }
        } catch (Throwable ignored) {
        }
        activity.toast(getText(message));
    }

    /** The text of a picked document, or null (after an io_failed toast) when it cannot be read or is too big. */
    public String readTextFile(Uri uri) {
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            if (in != null) {
                StringBuilder text = new StringBuilder();
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    char[] buffer = new char[8192];
                    int n;
                    while ((n = reader.read(buffer)) >= 0 && text.length() <= MAX_FILE_CHARS) {
                        text.append(buffer, 0, n);
                    }
                }
                if (text.length() <= MAX_FILE_CHARS) {
                    return text.toString();
                }
            }
        } catch (Throwable ignored) {
        }
        activity.toast(getText(R.string.io_failed));
        return null;
    }

    /**
     * Adds the page for key to col and returns its heading, or returns null when key is not one of
     * these pages.
     */
    public TextView buildPage(String key, LinearLayout col) {
        UiBuilder ui = activity.getUiBuilder();
        switch (key) {
            case "pron":
                return buildPronunciation(ui, col);
            case "dict":
                return buildDictionary(ui, col);
            case "notif":
                return buildNotifications(ui, col);
            case "notif_h":
                return buildHistory(ui, col);
            case "profiles":
                return buildProfiles(ui, col);
            default:
                if (key.startsWith("prof:")) {
                    return buildProfile(ui, col, key.substring(5));
                }
                return null;
        }
    }

    private TextView addHeading(UiBuilder ui, LinearLayout col, String title) {
        TextView heading = ui.createHeading(title);
        col.addView(heading);
        return heading;
    }

    private TextView buildPronunciation(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, getText(R.string.set_pron));
        int punct = Math.max(0, Arrays.asList(PUNCTUATION_VALUES).indexOf(Core.INSTANCE.get("punctuation")));
        col.addView(ui.createRow(getText(R.string.pr_punct), getText(PUNCTUATION_LABELS[punct]),
                new OptionListAction(this, PUNCTUATION_LABELS, punct, PUNCTUATION_VALUES, 0)));
        int numbers = Math.max(0, Arrays.asList(NUMBER_VALUES).indexOf(Core.INSTANCE.get("numbers")));
        col.addView(ui.createRow(getText(R.string.pr_numbers), getText(NUMBER_LABELS[numbers]),
                new OptionListAction(this, NUMBER_LABELS, numbers, NUMBER_VALUES, 1)));
        col.addView(ui.createRow(getText(R.string.set_dict), null, new MenuActionHandler(this, 9)));
        col.addView(ui.createSectionTitle(getText(R.string.lb_title)));
        col.addView(ui.createRow(getText(R.string.lb_export), null, new MenuActionHandler(this, 3)));
        col.addView(ui.createRow(getText(R.string.lb_import), null, new MenuActionHandler(this, 4)));
        JSONArray labels = loadLabels();
        for (int i = 0; i < labels.length(); i++) {
            JSONObject label = labels.optJSONObject(i);
            if (label != null) {
                col.addView(ui.createRow(label.optString("label"), null, new EntryMenuCallback(this, label, i, 1)));
            }
        }
        if (labels.length() == 0) {
            col.addView(ui.createBodyText(getText(R.string.lb_none)));
        }
        return heading;
    }

    private TextView buildDictionary(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, getText(R.string.set_dict));
        col.addView(ui.createRow(getText(R.string.pr_add), null, new MenuActionHandler(this, 0)));
        // MenuActionHandler opens the test for any value it has no case for.
        col.addView(ui.createRow(getText(R.string.pr_test), null, new MenuActionHandler(this, -1)));
        col.addView(ui.createRow(getText(R.string.pr_export), null, new MenuActionHandler(this, 1)));
        col.addView(ui.createRow(getText(R.string.pr_import), null, new MenuActionHandler(this, 2)));
        JSONArray entries = loadEntries();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null) {
                col.addView(ui.createRow(formatEntry(entry), null, new EntryMenuCallback(this, entry, i, 0)));
            }
        }
        if (entries.length() == 0) {
            col.addView(ui.createBodyText(getText(R.string.pr_none)));
        }
        return heading;
    }

    private TextView buildNotifications(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, getText(R.string.set_notif));
        col.addView(ui.createSwitch(getText(R.string.nt_enabled), FlagSetter2.notifications,
                Core.INSTANCE.flag("notifications")));
        col.addView(ui.createSwitch(getText(R.string.nt_locked), FlagSetter2.notifLocked,
                Core.INSTANCE.flag("notif_locked")));
        List<String> names = notifyModeNames();
        int general = notifyModes.indexOf(Core.INSTANCE.get("notif_read"));
        col.addView(ui.createRow(getText(R.string.nt_general), general >= 0 ? names.get(general) : null,
                new NotifModePickerTask(this, names, general, 0)));
        col.addView(ui.createRow(getText(R.string.nt_history), null, new MenuActionHandler(this, 6)));
        col.addView(ui.createRow(getText(R.string.nt_clear), null, new MenuActionHandler(this, 5)));
        col.addView(ui.createSectionTitle(getText(R.string.nt_apps)));
        col.addView(ui.createRow(getText(R.string.nt_add_app), null, new MenuActionHandler(this, 7)));
        JSONObject apps = loadNotifApps();
        ArrayList<String> packages = new ArrayList<>();
        for (Iterator<String> it = apps.keys(); it.hasNext(); ) {
            packages.add(it.next());
        }
        Collections.sort(packages, new SortComparator(1, this));
        for (String pkg : packages) {
            int mode = notifyModes.indexOf(apps.optString(pkg));
            col.addView(ui.createRow(activity.appLabel(pkg), mode >= 0 ? names.get(mode) : null,
                    new NotifModePickerTask(this, pkg, mode, 1)));
        }
        return heading;
    }

    private TextView buildHistory(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, getText(R.string.nt_history));
        JSONArray history = parseArray(Core.INSTANCE.call(Core.EV_NOTIF_LIST, 0L, 0, null), null);
        // The core lists the newest first, and so does the page; a tap reads the notification
        // aloud through the core.
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            String app = entry.optString("app");
            String title = entry.optString("title");
            String when = android.text.format.DateUtils.formatDateTime(activity, entry.optLong("t"),
                    android.text.format.DateUtils.FORMAT_SHOW_TIME | android.text.format.DateUtils.FORMAT_SHOW_DATE);
            String head = title.isEmpty() ? app : app.isEmpty() ? title : app + getText(R.string.sep_list) + title;
            col.addView(ui.createRow(head, entry.optString("text") + getText(R.string.sep_sentence) + when,
                    new SwitchSupplier(3, entry)));
        }
        if (history.length() == 0) {
            col.addView(ui.createBodyText(getText(R.string.nt_history_empty)));
        }
        return heading;
    }

    private TextView buildProfiles(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, getText(R.string.set_profiles));
        col.addView(ui.createRow(getText(R.string.pf_add), null, new MenuActionHandler(this, 8)));
        // The core lists the packages with a profile, as an array or one per line.
        String listed = Core.INSTANCE.call(Core.EV_PROFILE_LIST, 0L, 0, null);
        ArrayList<String> packages = new ArrayList<>();
        if (listed != null && listed.trim().startsWith("[")) {
            JSONArray array = parseArray(listed, null);
            for (int i = 0; i < array.length(); i++) {
                packages.add(array.optString(i));
            }
        } else if (listed != null) {
            packages.addAll(Arrays.asList(listed.split("\n")));
        }
        packages.removeAll(Collections.singleton(""));
        Collections.sort(packages, new SortComparator(0, this));
        for (String pkg : packages) {
            col.addView(ui.createRow(activity.appLabel(pkg), pkg, openPage("prof:" + pkg)));
        }
        if (packages.isEmpty()) {
            col.addView(ui.createBodyText(getText(R.string.pf_none)));
        }
        return heading;
    }

    private TextView buildProfile(UiBuilder ui, LinearLayout col, String pkg) {
        TextView heading = addHeading(ui, col, activity.appLabel(pkg));
        JSONObject profile = loadProfile(pkg);
        JSONObject settings = profile.optJSONObject("settings");
        if (settings == null) {
            settings = new JSONObject();
        }
        col.addView(ui.createSectionTitle(getText(R.string.pf_settings)));
        addPicker(ui, col, settings, pkg, "speech_lang", getText(R.string.rd_language),
                labels(MainActivity.speechLangLabels), Arrays.asList(MainActivity.speechLangValues));
        ArrayList<String> rates = new ArrayList<>();
        for (String rate : PROFILE_RATES) {
            rates.add(getText(R.string.pf_rate_n, Integer.parseInt(rate)));
        }
        addPicker(ui, col, settings, pkg, "speech_rate", getText(R.string.pf_speech_rate), rates,
                Arrays.asList(PROFILE_RATES));
        addPicker(ui, col, settings, pkg, "punctuation", getText(R.string.pr_punct), labels(PUNCTUATION_LABELS),
                Arrays.asList(PUNCTUATION_VALUES));
        addPicker(ui, col, settings, pkg, "key_echo", getText(R.string.rd_kb_echo),
                labels(MainActivity.keyEchoLabels), Arrays.asList(MainActivity.keyEchoValues));
        col.addView(ui.createSectionTitle(getText(R.string.pf_gestures)));
        JSONObject gestures = profile.optJSONObject("gestures");
        for (String[] group : MainActivity.gestureGroups) {
            for (String gesture : group) {
                String state;
                JSONArray actions = gestures != null ? gestures.optJSONArray(gesture) : null;
                if (actions == null) {
                    state = getText(R.string.pf_general);
                } else if (actions.length() == 0) {
                    state = getText(R.string.pf_g_nothing);
                } else {
                    JSONObject first = actions.optJSONObject(0);
                    state = first != null ? activity.describeAction(first) : getText(R.string.pf_g_pick);
                }
                // DialogAction's default index offers general / nothing / pick for this gesture.
                col.addView(ui.createRow(activity.titleFor(gesture), state, new DialogAction(this, gesture, pkg, 1)));
            }
        }
        return heading;
    }

    /** A row that shows a profile setting and opens its picker (the general entry first). */
    private void addPicker(UiBuilder ui, LinearLayout col, JSONObject settings, String pkg, String key, String title,
                           List<String> options, List<String> values) {
        String current = getText(R.string.pf_general);
        if (settings.has(key)) {
            int index = values.indexOf(settings.optString(key));
            current = index >= 0 ? options.get(index) : settings.optString(key);
        }
        col.addView(ui.createRow(title, current, new ShowPickerTask(this, options, settings, key, values, title, pkg)));
    }

    private List<String> labels(int[] ids) {
        ArrayList<String> out = new ArrayList<>(ids.length);
        for (int id : ids) {
            out.add(getText(id));
        }
        return out;
    }

    private Function0 openPage(String key) {
        return () -> {
            activity.pushScreen(key);
            return Unit.INSTANCE;
        };
    }

    /** Parses a JSON array; with wrapperKey, the {wrapperKey: [...]} form is accepted too. Empty on any failure. */
    private static JSONArray parseArray(String text, String wrapperKey) {
        if (text == null || text.trim().isEmpty()) {
            return new JSONArray();
        }
        try {
            if (wrapperKey != null && text.trim().startsWith("{")) {
                JSONArray inner = new JSONObject(text).optJSONArray(wrapperKey);
                return inner != null ? inner : new JSONArray();
            }
            return new JSONArray(text);
        } catch (Throwable ignored) {
            return new JSONArray();
        }
    }

    private static JSONObject parseObject(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }
}
