/*
 * Shows the reader's settings as a stack of page keys. renderTopScreen builds the view for the key
 * on top: list pages (language, sound import, gesture groups) become ListView panels, and every
 * other key is offered to ReaderSettings first and then to this class's own page builders. Rows
 * and switches carry small action objects that write settings through Core and call back into
 * public methods here, such as pushScreen, renderTopScreen, saveGestureActions and
 * applySoundChange. Sound and speech changes go to the running ReaderService when
 * ReaderService.instance is set, and otherwise to the activity's own SoundBank and TextToSpeech,
 * whose background work shares one single-thread executor. The page stack and the pending sound
 * event survive recreation through the saved instance state.
 */
package com.bralavan.screenreader.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.DeferredTask;
import com.bralavan.screenreader.shizuku.SettingToggle;
import com.bralavan.screenreader.shizuku.ShizukuShell;
import com.bralavan.screenreader.shizuku.TweakRunner;

import app.actions.ActionCatalog;
import app.actions.ActionHandler;
import app.actions.ActivityCallback;
import app.actions.ActivityHandler;
import app.actions.AdapterRefresher;
import app.actions.ApiSettingClickListener;
import app.actions.AudioImportTask;
import app.actions.AudioItem;
import app.actions.ConditionMenuAction;
import app.actions.DialogAction;
import app.actions.FlagSetter;
import app.actions.FlagSetter2;
import app.actions.FocusSpeechController;
import app.actions.InputDialogAction;
import app.actions.ItemAdapter;
import app.actions.RowClickListener;
import app.actions.ItemClickListener;
import app.actions.LanguageSettingsTask;
import app.actions.ListenStarter;
import app.actions.LongClickListener;
import app.actions.MainActions;
import app.actions.OptionSelectHandler;
import app.actions.OptionSelectListener;
import app.actions.PackAction;
import app.actions.PackSettingsTask;
import app.actions.PostureMonitor;
import app.actions.ProblemCheckTask;
import app.actions.PromptItem;
import app.actions.ReaderSettings;
import app.actions.Rule;
import app.actions.RuleEditAction;
import app.actions.RuleMenuClickListener;
import app.actions.ServiceListTask;
import app.actions.SettingAction;
import app.actions.SettingsTask;
import app.actions.SoundChooserAction;
import app.actions.SoundPickerTask;
import app.actions.SoundPreviewPlayer;
import app.actions.TtsInitListener;
import app.actions.UiBuilder;
import app.interop.CallbackAdapter;
import app.interop.InstalledApp;
import app.interop.InteropHelper;
import app.reader.ActionListener;
import app.reader.BackgroundTask2;
import app.reader.ReaderUtils;
import app.reader.ScreenUtils;
import app.reader.ServiceActionTask;
import app.reader.ServiceContext;
import app.reader.ServiceTask;
import app.reader.ServiceTask2;
import app.reader.SoundBank;
import app.reader.SoundChannel;
import app.reader.SoundTask;
import app.reader.UiActionTask;
import app.reader.VoicePack;
import app.util.UtilsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rikka.shizuku.Shizuku;

/**
 * The launcher activity: the settings screens, built in code with UiBuilder. The page shown is the
 * key on top of {@link #screenStack}, which starts at "home" and survives recreate().
 */
public final class MainActivity extends Activity {

    // ---- Static tables ----

    /** Titles of the four gesture groups, pages "group:1" to "group:4", parallel to gestureGroups. */
    public static final int[] navGroupLabels = {R.string.set_group_1, R.string.set_group_2, R.string.set_group_3,
            R.string.set_group_4};
    /** Other names under which the app's classes read navGroupLabels. */
    public static final int[] slotIds = navGroupLabels;
    /**
     * ids and viewIds point to the very same array object as navGroupLabels, not copies, so
     * writing an element through any one of these names changes what all of them read.
     */
    public static final int[] ids = navGroupLabels;
    public static final int[] viewIds = navGroupLabels;

    /**
     * Gesture names as the core stores their actions (Core.gestureActions), per group. They follow
     * the names of AccessibilityService's GESTURE_* constants.
     */
    public static final String[][] gestureGroups = {
            {"swipe_up", "swipe_down", "swipe_left", "swipe_right", "swipe_left_right", "swipe_right_left",
                    "swipe_up_down", "swipe_down_up"},
            {"swipe_left_up", "swipe_left_down", "swipe_right_up", "swipe_right_down", "swipe_up_left",
                    "swipe_up_right", "swipe_down_left", "swipe_down_right"},
            {"2f_tap", "2f_double_tap", "2f_triple_tap", "2f_double_tap_hold", "2f_triple_tap_hold", "2f_swipe_up",
                    "2f_swipe_down", "2f_swipe_left", "2f_swipe_right"},
            {"3f_tap", "3f_double_tap", "3f_triple_tap", "3f_tap_hold", "3f_double_tap_hold", "3f_triple_tap_hold",
                    "3f_swipe_up", "3f_swipe_down", "3f_swipe_left", "3f_swipe_right", "4f_tap", "4f_double_tap",
                    "4f_triple_tap", "4f_double_tap_hold", "4f_swipe_up", "4f_swipe_down", "4f_swipe_left",
                    "4f_swipe_right"}};
    /**
     * Label string for each gesture, matching gestureGroups row by row and index by index. The
     * static block below pairs the two tables, so every row here must be at least as long as its
     * gestureGroups row, or class initialisation throws.
     */
    private static final int[][] GESTURE_LABEL_IDS = {
            {R.string.g_swipe_up, R.string.g_swipe_down, R.string.g_swipe_left, R.string.g_swipe_right,
                    R.string.g_swipe_left_right, R.string.g_swipe_right_left, R.string.g_swipe_up_down,
                    R.string.g_swipe_down_up},
            {R.string.g_swipe_left_up, R.string.g_swipe_left_down, R.string.g_swipe_right_up,
                    R.string.g_swipe_right_down, R.string.g_swipe_up_left, R.string.g_swipe_up_right,
                    R.string.g_swipe_down_left, R.string.g_swipe_down_right},
            {R.string.g_2f_tap, R.string.g_2f_double_tap, R.string.g_2f_triple_tap, R.string.g_2f_double_tap_hold,
                    R.string.g_2f_triple_tap_hold, R.string.g_2f_swipe_up, R.string.g_2f_swipe_down,
                    R.string.g_2f_swipe_left, R.string.g_2f_swipe_right},
            {R.string.g_3f_tap, R.string.g_3f_double_tap, R.string.g_3f_triple_tap, R.string.g_3f_tap_hold,
                    R.string.g_3f_double_tap_hold, R.string.g_3f_triple_tap_hold, R.string.g_3f_swipe_up,
                    R.string.g_3f_swipe_down, R.string.g_3f_swipe_left, R.string.g_3f_swipe_right, R.string.g_4f_tap,
                    R.string.g_4f_double_tap, R.string.g_4f_triple_tap, R.string.g_4f_double_tap_hold,
                    R.string.g_4f_swipe_up, R.string.g_4f_swipe_down, R.string.g_4f_swipe_left,
                    R.string.g_4f_swipe_right}};
    /** Gesture name to its label; practice mode names a detected gesture with it. */
    public static final Map<String, Integer> gestureLabels;

    static {
        // A LinkedHashMap keeps insertion order, so iterating gestureLabels gives group 1's
        // gestures first and group 4's last, in table order.
        LinkedHashMap<String, Integer> labels = new LinkedHashMap<>();
        for (int group = 0; group < gestureGroups.length; group++) {
            for (int i = 0; i < gestureGroups[group].length; i++) {
                // For example, group 2 index 0 pairs "2f_tap" with R.string.g_2f_tap. A name that
                // appeared twice would keep the label of its later position.
                labels.put(gestureGroups[group][i], GESTURE_LABEL_IDS[group][i]);
            }
        }
        // Wrapped as unmodifiable, so any put on gestureLabels throws
        // UnsupportedOperationException and the table stays as the static block built it.
        gestureLabels = Collections.unmodifiableMap(labels);
    }

    /** App languages offered on the language page; "" follows the system (UtilsKt.applyAppLocale). */
    public static final String[] localeCodes = {"", "ar", "en", "fr", "de", "es", "it", "pt", "ru", "tr", "fa", "ur",
            "hi", "id", "ms", "zh", "ja", "ko", "nl", "pl", "uk"};
    /**
     * Parallel to localeCodes. buildHome looks the stored app_locale up with a fallback of 0, so
     * an unknown code shows the system label.
     */
    public static final int[] localeLabelIds = {R.string.loc_system, R.string.loc_ar, R.string.loc_en,
            R.string.loc_fr, R.string.loc_de, R.string.loc_es, R.string.loc_it, R.string.loc_pt, R.string.loc_ru,
            R.string.loc_tr, R.string.loc_fa, R.string.loc_ur, R.string.loc_hi, R.string.loc_id, R.string.loc_ms,
            R.string.loc_zh, R.string.loc_ja, R.string.loc_ko, R.string.loc_nl, R.string.loc_pl, R.string.loc_uk};

    /** Values of speech_lang (SpeechController) and ocr_lang, parallel to their labels; OCR offers the first three. */
    public static final String[] speechLangValues = {"auto", "ar", "en", "system"};
    /**
     * Index 3 ("system") is out of range for OCR: buildOcr shows no value for it and preselects
     * the first entry instead.
     */
    public static final int[] speechLangLabels = {R.string.set_lang_auto, R.string.set_lang_ar, R.string.set_lang_en,
            R.string.set_lang_system};
    /** Values of key_echo, parallel to their labels. */
    public static final String[] keyEchoValues = {"off", "chars", "words", "both"};
    /**
     * buildSpeech falls back to index 1 ("chars") when key_echo is empty or holds an unknown
     * value.
     */
    public static final int[] keyEchoLabels = {R.string.set_echo_off, R.string.set_echo_chars, R.string.set_echo_words,
            R.string.set_echo_both};

    /** Request codes of the pickers and permissions this activity starts. */
    private static final int REQ_FILE = 1;
    /**
     * REQ_TREE serves both folder choosers; treePickForPack, set just before the launch, tells
     * onActivityResult whether the folder becomes a pack or is listed on the import page.
     */
    private static final int REQ_TREE = 2;
    private static final int REQ_SOUND_FILES = 3;
    private static final int REQ_AUDIO_PERMISSION = 4;
    private static final int REQ_MIC_PERMISSION = 5;
    /** The code MainActions sends with its Shizuku permission request. */
    public static final int SHIZUKU_PERMISSION_CODE = 4242;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_PAGES = "pages";
    private static final String STATE_SLOT = "slot";

    // ---- State read and written by the page classes ----

    /** UI-thread handler; handler is the same object. */
    public Handler mainHandler;
    /**
     * Assigned the same Handler object as mainHandler in onCreate.
     */
    public Handler handler;
    /** Background work: sound loading, imports, package and sound queries. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Page keys, the shown page last; pages is the same list. */
    public final ArrayList<String> screenStack = new ArrayList<>();
    /**
     * The same list object as screenStack, so adding or removing through either name changes both.
     */
    public final ArrayList<String> pages = screenStack;
    /** The event an imported sound file goes to, or -1 to ask. */
    public int pendingSoundSlot = -1;
    /** The activity's own sound bank, made on first use when no reader service runs. */
    public SoundBank soundLibrary;
    /** The activity's own speech, for the test phrase when no reader service runs. */
    public TextToSpeech tts;
    /** The shared preview of the focused import row or pack file. */
    public Lazy overlayLazy;
    /** True while the sound check runs (JsonCallback kind 7 starts it once). */
    public boolean reportMode;
    /** Run after the own gesture engine is switched; redraws the page. */
    public Lambda cancelHook;

    private UiBuilder uiBuilder;
    private ReaderSettings readerSettings;
    /**
     * The callback waiting for the REQ_FILE result. onActivityResult clears it before invoking it,
     * so one pick runs it at most once.
     */
    private Function1 pendingFilePick;
    /**
     * Set by openTreeChooser just before it launches the folder chooser, and read when the
     * REQ_TREE result arrives.
     */
    private boolean treePickForPack;
    /**
     * The folder chosen for the import page; null until one is picked. pushScreen("import_sounds")
     * clears it, so each new visit starts without a folder.
     */
    private Uri importTreeUri;
    /**
     * Set once the audio permission has been requested on the current visit of the import page;
     * pushScreen resets it.
     */
    private boolean audioPermissionAsked;
    /**
     * Engine name the activity's own TextToSpeech was created with. applyOwnSpeechSettings
     * compares it with speech_engine to spot an engine change.
     */
    private String ttsEngine;
    /**
     * Built by runTestAction only when the reader or the core is unavailable. It is replaced when
     * the service changes, and its looper is quit on replacement and in onDestroy.
     */
    private ServiceContext testRunner;
    /**
     * The sensor listener of the practice page, kept so stopPostureMonitor can unregister it on
     * every redraw and on pause.
     */
    private PostureMonitor postureMonitor;
    /**
     * Adapter of the gesture group list being shown. renderTopScreen nulls it before each build,
     * so only an open group page is refreshed by saveGestureActions and clearServiceState.
     */
    private BaseAdapter groupAdapter;
    /**
     * Key of the page last set as content; renderTopScreen compares it with the new key to decide
     * between keeping the scroll position and moving focus to the heading.
     */
    private String renderedKey;
    /** Redraws the assistant page when its key or model is saved (SharedPreferences holds it weakly). */
    private final SharedPreferences.OnSharedPreferenceChangeListener assistantPrefsListener = (prefs, key) -> {
        // The listener stays registered after the assistant page is left, until onDestroy, so it
        // checks the top key and ignores every other preference key.
        if ("ai".equals(topKey()) && ("gemini_key".equals(key) || "gemini_model".equals(key))) {
            renderTopScreen();
        }
    };
    /**
     * Root view last set as content; its scrollY is read when the same page is drawn again.
     */
    private View renderedContent;
    /**
     * Receives Shizuku permission results; other request codes are ignored.
     */
    private final Shizuku.OnRequestPermissionResultListener shizukuListener = (requestCode, grantResult) -> {
        if (requestCode == SHIZUKU_PERMISSION_CODE) {
            // grantResult is not read here: ListenStarter kind 1 is posted to the UI thread
            // whether the permission was granted or denied.
            mainHandler.post(new ListenStarter(1, this));
        }
    };

    // ---- Lifecycle ----

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context in the chosen app locale before any resource is read, so every
        // str call answers in the app language.
        super.attachBaseContext(UtilsKt.applyAppLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler is bound to the main looper, so everything posted through it runs on the UI
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());
        handler = mainHandler;
        // uiBuilder and readerSettings must exist before the first render; that render happens in
        // onResume, since onCreate sets no content view.
        uiBuilder = new UiBuilder(this);
        readerSettings = new ReaderSettings(this);
        // The controller is created on the first getOverlayHost call, which at the latest is the
        // cancel call in onPause.
        overlayLazy = LazyKt.lazy(() -> new FocusSpeechController(new SoundPreviewPlayer(this),
                new ActivityHandler(mainHandler)));
        // RenderHook simply calls renderTopScreen.
        cancelHook = new RenderHook(this);
        // The core speaks some of the app's texts; it gets them in the app language.
        UtilsKt.loadStrings(this);
        // An empty saved list is treated like no saved state, so the stack always starts with at
        // least one key.
        ArrayList<String> saved = savedInstanceState != null ? savedInstanceState.getStringArrayList(STATE_PAGES) : null;
        if (saved != null && !saved.isEmpty()) {
            screenStack.addAll(saved);
            // The pending event is restored only together with the stack; a fresh start keeps the
            // field's -1.
            pendingSoundSlot = savedInstanceState.getInt(STATE_SLOT, -1);
        } else {
            // A fresh start shows the home page.
            screenStack.add("home");
        }
        try {
            // Any Throwable from registering is swallowed, so the activity still opens when the
            // listener cannot be added.
            Shizuku.addRequestPermissionResultListener(shizukuListener);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onResume() {
        // Each resume redraws the top page, which also makes the first render after onCreate
        // happen here.
        super.onResume();
        // Pages show the reader's and Shizuku's state, which may have changed meanwhile.
        renderTopScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any running preview; calling getOverlayHost here creates the controller if no page
        // has used it yet.
        getOverlayHost().cancel();
        // Sensors stop while the activity is paused; if the practice page is on top, the redraw in
        // onResume registers a new monitor.
        stopPostureMonitor();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A copy of the stack is saved, so later changes to screenStack do not reach the Bundle.
        outState.putStringArrayList(STATE_PAGES, new ArrayList<>(screenStack));
        outState.putInt(STATE_SLOT, pendingSoundSlot);
    }

    @Override
    protected void onDestroy() {
        try {
            // Matches the registration in onCreate, with any Throwable ignored in the same way.
            Shizuku.removeRequestPermissionResultListener(shizukuListener);
        } catch (Throwable ignored) {
        }
        // Same preferences file and listener that buildAssistant registers.
        getSharedPreferences("fsr_lightning", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(assistantPrefsListener);
        if (soundLibrary != null) {
            // SoundTask kind 2 is queued before executor.shutdown below, so it still runs on the
            // executor thread.
            executor.execute(new SoundTask(soundLibrary, 2));
        }
        if (tts != null) {
            // The own speech is shut down and the field cleared, so no later code speaks through a
            // closed engine.
            tts.shutdown();
            tts = null;
        }
        if (testRunner != null) {
            // quitSafely lets messages already due run, then ends the test runner's looper thread.
            testRunner.handler.getLooper().quitSafely();
        }
        // Queued work, such as releasing the sound pool, still runs.
        executor.shutdown();
        // super.onDestroy runs last, after the activity's own resources are released.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back pops one page and redraws; on the last page it closes the activity, so the stack
        // never becomes empty through back.
        if (screenStack.size() > 1) {
            screenStack.remove(screenStack.size() - 1);
            renderTopScreen();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // uri is null when the picker was cancelled or returned no data, and every case below
        // checks that.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        switch (requestCode) {
            case REQ_FILE: {
                // The callback is cleared before it runs, so a callback that opens another picker
                // can install a fresh one without it being wiped afterwards.
                Function1 pick = pendingFilePick;
                pendingFilePick = null;
                if (pick != null && uri != null) {
                    pick.invoke(uri);
                }
                break;
            }
            case REQ_TREE:
                // A cancelled folder chooser leaves the page and the pending flags unchanged.
                if (uri == null) {
                    break;
                }
                if (treePickForPack) {
                    // ActionListener kind 9 receives the folder's Uri once the pack name has been
                    // asked for.
                    askPackName(new ActionListener(this, uri, 9));
                } else {
                    // The folder's sounds are listed on the import page.
                    if (!"import_sounds".equals(topKey())) {
                        // Opened from the Sounds page: a file tapped there asks for its event.
                        pendingSoundSlot = -1;
                        // The page is pushed onto the stack directly rather than through
                        // pushScreen, which would reset importTreeUri and audioPermissionAsked.
                        screenStack.add("import_sounds");
                    }
                    // Set before the redraw, so buildImportSounds lists the new folder.
                    importTreeUri = uri;
                    renderTopScreen();
                }
                break;
            case REQ_SOUND_FILES: {
                ArrayList<Uri> files = new ArrayList<>();
                // A multiple selection arrives as ClipData and a single pick only as getData; with
                // two files chosen, the clip has two items and both are added.
                ClipData clip = resultCode == RESULT_OK && data != null ? data.getClipData() : null;
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        files.add(clip.getItemAt(i).getUri());
                    }
                } else if (uri != null) {
                    files.add(uri);
                }
                // Nothing happens when the picker is cancelled or returns no files.
                if (!files.isEmpty()) {
                    // ActionListener kind 7 receives the file list after the pack name is entered.
                    askPackName(new ActionListener(this, files, 7));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass gets the result first; after that, only three request codes lead to a
        // redraw.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Audio access lists the device's sounds on the import page, the microphone serves the
        // assistant, and 4242 is Shizuku's request from an older Shizuku. Each redraws the page.
        if (requestCode == REQ_AUDIO_PERMISSION || requestCode == REQ_MIC_PERMISSION
                || requestCode == SHIZUKU_PERMISSION_CODE) {
            // Redrawing lets rows that depend on the permission, such as the microphone and audio
            // access rows, appear or disappear.
            renderTopScreen();
        }
    }

    // ---- Strings, messages, builders ----

    /** A localized string, formatted with args when there are any. */
    public String str(int resId, Object... args) {
        // Without args the resource is returned as stored, not run through String.format, so a
        // literal % in it stays as written.
        return args.length == 0 ? getString(resId) : getString(resId, args);
    }

    /** Same as {@link #str}. */
    public String text(int resId, Object... args) {
        // Delegates to str, passing the args array on unchanged.
        return str(resId, args);
    }

    public void toast(String msg) {
        // A short toast on this activity's context.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public UiBuilder getUiBuilder() {
        return uiBuilder;
    }

    /** Same as {@link #getUiBuilder}. */
    public UiBuilder dialogs() {
        return uiBuilder;
    }

    /** Same as {@link #getUiBuilder}. */
    public UiBuilder ui() {
        return uiBuilder;
    }

    /** The shared preview controller: attach binds a row to it, cancel stops the preview. */
    public FocusSpeechController getOverlayHost() {
        // getValue creates the controller on its first call and returns the same object after
        // that.
        return (FocusSpeechController) overlayLazy.getValue();
    }

    /** The installed app's label, or the package name when it has none. */
    public String appLabel(String packageName) {
        // getApplicationInfo throws for a package that is not installed; the catch then returns
        // the package name itself.
        try {
            PackageManager pm = getPackageManager();
            CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
            // A null or empty label also falls back to the package name.
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (Throwable ignored) {
        }
        return packageName;
    }

    /** A gesture's label, or its name when it has none. */
    public String titleFor(String gestureKey) {
        // For example, "3f_tap" gives its label text, while a key missing from gestureLabels, such
        // as "custom", is returned unchanged.
        Integer label = gestureLabels.get(gestureKey);
        return label != null ? str(label) : gestureKey;
    }

    // ---- Page stack ----

    public void pushScreen(String key) {
        // Opening the import page starts a new visit: no chosen folder, and the audio permission
        // may be asked for once more.
        if ("import_sounds".equals(key)) {
            importTreeUri = null;
            audioPermissionAsked = false;
        }
        // The key is pushed and drawn straight away; it is popped again by onBackPressed.
        screenStack.add(key);
        renderTopScreen();
    }

    /** Same as {@link #renderTopScreen}. */
    public void render() {
        // Delegates to renderTopScreen.
        renderTopScreen();
    }

    private String topKey() {
        // An empty stack reads as "home".
        return screenStack.isEmpty() ? "home" : screenStack.get(screenStack.size() - 1);
    }

    /** Builds the page on top of the stack again, so it shows the current settings. */
    public void renderTopScreen() {
        // Guards against an empty stack, so topKey and the builders always have a page to draw.
        if (screenStack.isEmpty()) {
            screenStack.add("home");
        }
        String key = topKey();
        // The previous page's posture monitor is unregistered before buildPractice may register a
        // new one.
        stopPostureMonitor();
        // Cleared so an adapter from a page no longer shown is not refreshed; only buildListPage
        // sets it again for a group page.
        groupAdapter = null;
        UiBuilder ui = getUiBuilder();
        View content;
        TextView heading;
        // List pages get a plain vertical layout without a scroll column, so their ListView can
        // take the remaining height and scroll by itself.
        if (key.equals("lang") || key.equals("import_sounds") || key.startsWith("group:")) {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            heading = buildListPage(key, ui, root);
            content = root;
        } else {
            Pair column = ui.createScrollColumn();
            LinearLayout col = (LinearLayout) column.getSecond();
            // ReaderSettings gets the first chance at the key; a null heading means it built
            // nothing, and this class's builders take over.
            heading = readerSettings.buildPage(key, col);
            if (heading == null) {
                heading = buildPage(key, ui, col);
            }
            // The scroll view is what gets set as content, while the page's rows were added to the
            // column inside it.
            content = (View) column.getFirst();
        }
        // A page drawn again keeps its scroll position; a new page puts focus on its heading.
        boolean samePage = key.equals(renderedKey);
        // The scroll position is kept only when both the old and the new content are scroll views,
        // so list pages always start at the top.
        if (samePage && renderedContent instanceof ScrollView && content instanceof ScrollView) {
            int y = renderedContent.getScrollY();
            // The scroll is posted so it runs after the new view is attached and laid out, since
            // before layout there is nothing to scroll.
            content.post(() -> content.scrollTo(0, y));
        }
        // Replaces the whole content view, so views from the previous build are dropped.
        setContentView(content);
        renderedKey = key;
        renderedContent = content;
        if (!samePage && heading != null) {
            // Only on a different page: a redraw of the same page leaves focus where it was.
            mainHandler.post(new DeferredTask(9, heading));
        }
    }

    private TextView addHeading(UiBuilder ui, LinearLayout col, String title) {
        // Each page's heading is also the view focused when that page is opened.
        TextView heading = ui.createHeading(title);
        col.addView(heading);
        return heading;
    }

    private TextView buildPage(String key, UiBuilder ui, LinearLayout col) {
        // Keys of scroll-column pages that ReaderSettings did not build land here.
        switch (key) {
            case "speech":
                return buildSpeech(ui, col);
            case "sounds":
                return buildSounds(ui, col);
            case "my_packs":
                return buildMyPacks(ui, col);
            case "reading":
                return buildReading(ui, col);
            case "rc":
                return buildReadingControls(ui, col);
            case "practice":
                return buildPractice(ui, col);
            case "ocr":
                return buildOcr(ui, col);
            case "ai":
                return buildAssistant(ui, col);
            case "shizuku":
                return buildShizuku(ui, col);
            case "advanced":
                return buildAdvanced(ui, col);
            default:
                // The "upack:" prefix is 6 characters, so "upack:abc" opens the pack with the id
                // "abc".
                if (key.startsWith("upack:")) {
                    return buildUserPack(ui, col, key.substring(6));
                }
                // Any other key, "home" included, builds the home page.
                return buildHome(ui, col);
        }
    }

    private TextView buildListPage(String key, UiBuilder ui, LinearLayout root) {
        // Height 0 with weight 1 gives the ListView all the height left after the heading and the
        // rows above it.
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        if (key.equals("import_sounds")) {
            return buildImportSounds(ui, root, fill);
        }
        if (key.equals("lang")) {
            TextView heading = addHeading(ui, root, str(R.string.set_language));
            // SettingsTask kind 1 gets the current app_locale; the chosen row goes to
            // ActivityCallback kind 4.
            Pair panel = ui.createListPanel(new SettingsTask(this, Core.INSTANCE.get("app_locale"), 1),
                    new ActivityCallback(4, this));
            root.addView((ListView) panel.getFirst(), fill);
            return heading;
        }
        // Every other list page is a gesture group; "group:2", for example, gives index 1.
        int group = parseGroup(key);
        // One copy of the group's gesture names is shared by the panel's content and its click
        // listener, so both agree on positions.
        ArrayList<String> keys = new ArrayList<>(Arrays.asList(gestureGroups[group]));
        TextView heading = addHeading(ui, root, str(navGroupLabels[group]));
        Pair panel = ui.createListPanel(new PackSettingsTask(keys, this), new OptionSelectListener(this, keys));
        // Kept so a saved action or a reset refreshes this list's summaries.
        groupAdapter = (BaseAdapter) panel.getSecond();
        root.addView((ListView) panel.getFirst(), fill);
        return heading;
    }

    /** The group index of "group:1" to "group:4"; anything else gives the first group. */
    private static int parseGroup(String key) {
        try {
            // "group:3" parses to 3 and gives index 2; "group:9" is out of range and gives 0;
            // "group:x" throws and also gives 0.
            int n = Integer.parseInt(key.substring("group:".length()));
            return n >= 1 && n <= navGroupLabels.length ? n - 1 : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Function0 open(String key) {
        // The row action pushes the page and returns Unit.INSTANCE, as the Kotlin Function0
        // interface expects.
        return () -> {
            pushScreen(key);
            return Unit.INSTANCE;
        };
    }

    private void addSwitch(UiBuilder ui, LinearLayout col, int label, Function1 onChange, boolean checked) {
        // The switch is labelled with the resolved string; onChange receives its changes.
        col.addView(ui.createSwitch(str(label), onChange, checked));
    }

    /** Keys whose empty value counts as on. */
    private static boolean onUnlessZero(String key) {
        // An unset key reads "" and counts as on, "1" is on, and only "0" is off.
        return !"0".equals(Core.INSTANCE.get(key));
    }

    private static int indexOf(String[] values, String value, int fallback) {
        // For example, indexOf(keyEchoValues, "words", 1) gives 2, and an unknown value gives the
        // fallback.
        int index = Arrays.asList(values).indexOf(value);
        return index >= 0 ? index : fallback;
    }

    // ---- Pages ----

    private TextView buildHome(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, str(R.string.set_home));
        // The service state is read when the page is built; onResume redraws, so it is current
        // after a return from the system settings.
        boolean running = ReaderService.instance != null;
        col.addView(ui.createRow(str(running ? R.string.set_service_on : R.string.set_service_off), null, () -> {
            try {
                // Without an accessibility settings screen on the device, the row does nothing.
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            } catch (ActivityNotFoundException ignored) {
            }
            return Unit.INSTANCE;
        }));
        col.addView(ui.createRow(str(R.string.set_speech), null, open("speech")));
        col.addView(ui.createRow(str(R.string.set_sounds), null, open("sounds")));
        col.addView(ui.createRow(str(R.string.set_gestures), null, () -> {
            showGesturesMenu();
            return Unit.INSTANCE;
        }));
        col.addView(ui.createRow(str(R.string.set_reading), null, open("reading")));
        col.addView(ui.createRow(str(R.string.set_pron), null, new MainActions(7, this)));
        col.addView(ui.createRow(str(R.string.set_rc), null, new MainActions(8, this)));
        col.addView(ui.createRow(str(R.string.set_notif), null, new MainActions(9, this)));
        col.addView(ui.createRow(str(R.string.set_profiles), null, open("profiles")));
        col.addView(ui.createRow(str(R.string.set_ocr), null, open("ocr")));
        col.addView(ui.createRow(str(R.string.set_ai), null, open("ai")));
        col.addView(ui.createRow(str(R.string.set_shizuku), null, open("shizuku")));
        col.addView(ui.createRow(str(R.string.set_advanced), null, open("advanced")));
        String locale = Core.INSTANCE.get("app_locale");
        // An unknown locale code shows the system entry's label.
        col.addView(ui.createRow(str(R.string.set_language), str(localeLabelIds[indexOf(localeCodes, locale, 0)]),
                open("lang")));
        col.addView(ui.createSectionTitle(str(R.string.set_backup)));
        col.addView(ui.createRow(str(R.string.set_export), null, () -> {
            // ActivityCallback kind 0 receives the Uri of the document created under the suggested
            // name settings.json.
            startFilePicker("settings.json", new ActivityCallback(0, this), true);
            return Unit.INSTANCE;
        }));
        col.addView(ui.createRow(str(R.string.set_import), null, () -> {
            // The open picker reads any type; ActivityCallback kind 1 receives the chosen file's
            // Uri.
            startFilePicker("", new ActivityCallback(1, this), false);
            return Unit.INSTANCE;
        }));
        return heading;
    }

    /** The four groups, the own gesture engine (Android 14 on), practice and reset all (ActivityCallback kind 3). */
    private void showGesturesMenu() {
        ArrayList<String> items = new ArrayList<>();
        // Positions 0 to 3 of the menu are the four groups, in navGroupLabels order.
        for (int label : navGroupLabels) {
            items.add(str(label));
        }
        // On API 34 and up, the own-engine row is at 4, practice at 5 and reset at 6; below it,
        // practice is at 4 and reset at 5, so the choice's positions shift by one between the two.
        if (Build.VERSION.SDK_INT >= 34) {
            items.add(str(R.string.set_own_gestures) + str(R.string.sep_list)
                    + str(ownGesturesEnabled() ? R.string.set_on : R.string.set_off));
        }
        items.add(str(R.string.set_practice));
        items.add(str(R.string.nav_reset_all));
        // -1 leaves no entry checked.
        getUiBuilder().showChoiceDialog(str(R.string.set_gestures), items, -1, new ActivityCallback(3, this));
    }

    private TextView buildSpeech(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, str(R.string.set_speech));
        LinearLayout engineRow = new LinearLayout(this);
        engineRow.setOrientation(LinearLayout.VERTICAL);
        // Placeholder text shown until fillEngineRow fills the row.
        engineRow.addView(ui.createBodyText(str(R.string.set_engine_loading)));
        col.addView(engineRow);
        // Called after the row is added to the column, so the filling code works on a view that is
        // already on the page.
        fillEngineRow(engineRow);
        // Speech rate from 50 to 300, 100 when unset; applyOwnSpeechSettings divides it by 100.
        ui.addSlider(col, 50, 300, Core.INSTANCE.int_("speech_rate", 100), new ActivityCallback(12, this),
                new ActivityCallback(13, this));
        // Pitch from 50 to 200, with the same default of 100.
        ui.addSlider(col, 50, 200, Core.INSTANCE.int_("speech_pitch", 100), new ActivityCallback(14, this),
                new ActivityCallback(15, this));
        // An unset or unknown speech_lang shows "auto", at index 0.
        int lang = indexOf(speechLangValues, Core.INSTANCE.get("speech_lang"), 0);
        col.addView(ui.createRow(str(R.string.rd_language), str(speechLangLabels[lang]),
                new LanguageSettingsTask(this, speechLangLabels, lang, speechLangValues, 1)));
        int echo = indexOf(keyEchoValues, Core.INSTANCE.get("key_echo"), 1);
        col.addView(ui.createRow(str(R.string.rd_kb_echo), str(keyEchoLabels[echo]),
                new LanguageSettingsTask(this, keyEchoLabels, echo, keyEchoValues, 2)));
        // The channel's labelRes gives the row's value text.
        SoundChannel channel = ReaderUtils.findModeByName(Core.INSTANCE.get("speech_channel"));
        col.addView(ui.createRow(str(R.string.set_channel), str(channel.labelRes),
                new app.reader.JsonCallback(this, channel, 8)));
        addSwitch(ui, col, R.string.set_speech_duck, new ActivityCallback(10, this), Core.INSTANCE.flag("speech_duck"));
        // speech_split and early_speak count as on until they are set to "0".
        addSwitch(ui, col, R.string.set_speech_split, new ActivityCallback(11, this), onUnlessZero("speech_split"));
        addSwitch(ui, col, R.string.set_early_speak, FlagSetter.EarlySpeak, onUnlessZero("early_speak"));
        col.addView(ui.createRow(str(R.string.set_test_phrase), null, new MainActions(5, this)));
        col.addView(ui.createRow(str(R.string.set_tts_settings), null, new MainActions(6, this)));
        return heading;
    }

    /**
     * The engine row is filled once the activity's own speech is up (TtsInitListener); later pages
     * fill it at once. The engine list itself needs no initialised engine.
     */
    private void fillEngineRow(LinearLayout engineRow) {
        // A raw list, filled here and handed to TtsInitListener or BackgroundTask2, which fill the
        // engine row from it.
        ArrayList engines = new ArrayList();
        if (tts == null) {
            String engine = Core.INSTANCE.get("speech_engine");
            ttsEngine = engine;
            // An empty speech_engine passes null, which makes TextToSpeech use the system default
            // engine; ttsEngine still records "".
            tts = new TextToSpeech(this, new TtsInitListener(this, engines, engineRow), engine.isEmpty() ? null : engine);
            engines.addAll(tts.getEngines());
            // Rate and pitch are applied right after creation, and every later call compares the
            // stored engine against ttsEngine.
            applyOwnSpeechSettings();
        } else {
            engines.addAll(tts.getEngines());
            // With the engine already up, the row is filled by BackgroundTask2 kind 6, posted to
            // the UI thread.
            mainHandler.post(new BackgroundTask2(engines, this, engineRow, 6));
        }
    }

    /** Rate and pitch of the activity's own speech; a changed engine is started again with the next speech page. */
    private void applyOwnSpeechSettings() {
        TextToSpeech own = tts;
        if (own == null) {
            return;
        }
        // If speech_engine has changed, for example from "" to another engine, the old engine is
        // shut down and tts nulled, so the next speech page creates one with the new engine.
        if (!Core.INSTANCE.get("speech_engine").equals(ttsEngine)) {
            own.shutdown();
            tts = null;
            return;
        }
        // The stored percentage becomes a factor: 150 gives 1.5f, and the default 100 gives 1.0f.
        own.setSpeechRate(Core.INSTANCE.int_("speech_rate", 100) / 100f);
        own.setPitch(Core.INSTANCE.int_("speech_pitch", 100) / 100f);
    }

    private TextView buildSounds(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, str(R.string.set_sounds));
        ArrayList<String> packLabels = new ArrayList<>();
        // Labels of the built-in packs, in the order of SoundBank.PACK_LABELS.
        for (int label : SoundBank.PACK_LABELS) {
            packLabels.add(str(label));
        }
        // PackSettingsTask gets the same labels that currentPackLabel indexes.
        col.addView(ui.createRow(str(R.string.pack_title), currentPackLabel(packLabels), new PackSettingsTask(this, packLabels)));
        col.addView(ui.createRow(str(R.string.set_my_packs), null, new MainActions(4, this)));
        col.addView(ui.createSectionTitle(str(R.string.set_sound_volume)));
        // Volume from 0 to 100, 100 when unset.
        ui.addSlider(col, 0, 100, Core.INSTANCE.int_("sound_volume", 100), new ActivityCallback(7, this),
                new ActivityCallback(8, this));
        addSwitch(ui, col, R.string.set_vo_pacing, new ActivityCallback(9, this), onUnlessZero("vo_pacing"));
        // "" lets sounds follow the speech channel.
        ArrayList<String> channelLabels = new ArrayList<>();
        ArrayList<String> channelValues = new ArrayList<>();
        channelLabels.add(str(R.string.set_follow_speech));
        // The empty value stands for following the speech channel and sits at index 0.
        channelValues.add("");
        for (Object mode : ReaderUtils.filterSupportedModes()) {
            channelLabels.add(str(((SoundChannel) mode).labelRes));
            channelValues.add(((SoundChannel) mode).name());
        }
        String soundChannel = Core.INSTANCE.get("sound_channel");
        // An unset or unknown sound_channel gives -1 from indexOf; Math.max turns that into 0, the
        // follow-speech entry.
        int channelIndex = Math.max(0, channelValues.indexOf(soundChannel));
        col.addView(ui.createRow(str(R.string.set_sound_channel), channelLabels.get(channelIndex),
                new SoundChooserAction(this, channelLabels, channelValues, soundChannel)));
        addSwitch(ui, col, R.string.set_sounds_on, FlagSetter.SoundsOn, Core.INSTANCE.flag("sounds_on"));
        addSwitch(ui, col, R.string.set_earcon_first, FlagSetter.EarconFirst, Core.INSTANCE.flag("earcon_first"));
        addSwitch(ui, col, R.string.set_element_sounds, FlagSetter.ElementSounds, Core.INSTANCE.flag("element_sounds"));
        addSwitch(ui, col, R.string.set_progress_sound, FlagSetter.ProgressSound, Core.INSTANCE.flag("progress_sound"));
        addSwitch(ui, col, R.string.set_tts_earcons, FlagSetter.TtsEarcons, Core.INSTANCE.flag("tts_earcons"));
        col.addView(ui.createRow(str(R.string.set_import_sound), null, new MainActions(2, this)));
        col.addView(ui.createRow(str(R.string.set_import_folder), null, new MainActions(3, this)));
        // The check row is created together with its callback, so the callback gets an empty
        // reference that is filled with the row right after createRow.
        Ref.ObjectRef checkRow = new Ref.ObjectRef();
        View check = ui.createRow(str(R.string.set_sound_check), str(R.string.set_sound_check_sub),
                new app.reader.JsonCallback(this, checkRow, 7));
        checkRow.element = check;
        col.addView(check);
        col.addView(ui.createSectionTitle(str(R.string.set_event_sounds)));
        for (int i = 0; i < SoundBank.EVENT_NAMES.length; i++) {
            // One row per event, showing where its sound comes from; SoundPickerTask kind 1 opens
            // that event's choices.
            col.addView(ui.createRow(str(SoundBank.EVENT_LABELS[i]), soundSourceLabel(i), new SoundPickerTask(this, i, 1)));
        }
        return heading;
    }

    private String currentPackLabel(List<String> packLabels) {
        String pack = Core.INSTANCE.get("sound_pack");
        // "user:" is 5 characters; a pack id that is no longer found is shown as the bare id.
        if (pack.startsWith("user:")) {
            VoicePack user = ScreenUtils.INSTANCE.findPack(this, pack.substring(5));
            return user != null ? user.packName : pack.substring(5);
        }
        // An unknown built-in name shows the first pack's label.
        return packLabels.get(indexOf(SoundBank.PACK_NAMES, pack, 0));
    }

    /** How ec_src_ of an event reads: default, silent, a tone or the imported file. */
    private String soundSourceLabel(int event) {
        String name = SoundBank.EVENT_NAMES[event];
        // ec_src_ plus the event name holds the source, for example "silent", "file" or "tone:3".
        String source = Core.INSTANCE.get("ec_src_" + name);
        if (source.equals("silent")) {
            return str(R.string.snd_src_silent);
        }
        if (source.equals("file")) {
            // For a file source, the stored ec_name_ value is shown in the text.
            return str(R.string.set_src_file, Core.INSTANCE.get("ec_name_" + name));
        }
        if (source.startsWith("tone:")) {
            try {
                // "tone:3" shows the label of event 3. A non-number throws NumberFormatException
                // and an index beyond EVENT_LABELS throws ArrayIndexOutOfBoundsException; both are
                // RuntimeExceptions, so the raw source is shown instead.
                return str(R.string.snd_src_tone, str(SoundBank.EVENT_LABELS[Integer.parseInt(source.substring(5))]));
            } catch (RuntimeException ignored) {
                return source;
            }
        }
        // Any other value, "" included, reads as the default sound.
        return str(R.string.snd_src_default);
    }

    private TextView buildMyPacks(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, str(R.string.set_my_packs));
        col.addView(ui.createRow(str(R.string.set_pack_from_files), null, () -> {
            pickSoundFiles();
            return Unit.INSTANCE;
        }));
        col.addView(ui.createRow(str(R.string.set_pack_from_folder), null, () -> {
            openTreeChooser(true);
            return Unit.INSTANCE;
        }));
        String current = Core.INSTANCE.get("sound_pack");
        // Packs are listed fresh on every build, so a created or deleted pack shows after the next
        // redraw.
        List<VoicePack> packs = ScreenUtils.INSTANCE.listPacks(this);
        for (VoicePack pack : packs) {
            // A pack is marked as in use when sound_pack equals "user:" followed by its id.
            boolean inUse = current.equals("user:" + pack.id);
            View row = ui.createRow(pack.packName, inUse ? str(R.string.set_pack_in_use) : null, new PackAction(this, pack, 1));
            // A long press hands the pack to LongClickListener, while a tap goes to PackAction
            // kind 1.
            row.setOnLongClickListener(new LongClickListener(this, pack));
            col.addView(row);
        }
        // The explanatory text appears only when no user pack exists.
        if (packs.isEmpty()) {
            col.addView(ui.createBodyText(str(R.string.set_no_packs)));
        }
        return heading;
    }

    private TextView buildUserPack(UiBuilder ui, LinearLayout col, String packId) {
        VoicePack pack = ScreenUtils.INSTANCE.findPack(this, packId);
        // A pack id that no longer resolves, for example after deletion, shows the my-packs
        // heading with the no-packs text.
        if (pack == null) {
            TextView heading = addHeading(ui, col, str(R.string.set_my_packs));
            col.addView(ui.createBodyText(str(R.string.set_no_packs)));
            return heading;
        }
        TextView heading = addHeading(ui, col, pack.packName);
        // The use row is marked the same way as in buildMyPacks: by comparing sound_pack with
        // "user:" plus the id.
        boolean inUse = Core.INSTANCE.get("sound_pack").equals("user:" + packId);
        col.addView(ui.createRow(str(R.string.set_use_pack), inUse ? str(R.string.set_pack_in_use) : null,
                new SettingsTask(this, packId, 2)));
        col.addView(ui.createRow(str(R.string.set_delete_pack), null, new PackAction(this, pack, 2)));
        col.addView(ui.createSectionTitle(str(R.string.set_pack_files)));
        // The pack's map holds event name to file name; each file is matched against it below.
        Properties map = pack.loadMap();
        for (Object item : pack.listSoundFiles()) {
            File file = (File) item;
            // The events this file plays for, by name.
            ArrayList<String> events = new ArrayList<>();
            for (int i = 0; i < SoundBank.EVENT_NAMES.length; i++) {
                // Matching is by exact file name, so one file can serve several events, and a file
                // named by no event gets an empty summary.
                if (file.getName().equals(map.getProperty(SoundBank.EVENT_NAMES[i]))) {
                    events.add(str(SoundBank.EVENT_LABELS[i]));
                }
            }
            // "click.wav" is shown as "click"; other extensions are kept in the title.
            String title = file.getName().endsWith(".wav") ? file.getName().substring(0, file.getName().length() - 4)
                    : file.getName();
            // The event labels are joined with sep_list; with no events the value is an empty
            // string.
            View row = ui.createRow(title, String.join(str(R.string.sep_list), events), new DialogAction(this, pack, file, 0));
            // Focusing the row previews the file.
            getOverlayHost().attach(row, null, () -> file);
            col.addView(row);
        }
        return heading;
    }

    private TextView buildImportSounds(UiBuilder ui, LinearLayout root, LinearLayout.LayoutParams fill) {
        TextView heading = addHeading(ui, root, str(R.string.set_import_sound));
        root.addView(ui.createRow(str(R.string.set_import_folder), null, new MainActions(3, this)));
        // Permission is checked on every build, so after a grant the redraw no longer shows the
        // request row.
        boolean mayRead = hasAudioPermission();
        if (!mayRead) {
            root.addView(ui.createRow(str(R.string.set_allow_audio), null, () -> {
                requestPermissions(new String[]{audioPermission()}, REQ_AUDIO_PERMISSION);
                return Unit.INSTANCE;
            }));
        }
        TextView status = ui.createBodyText(str(R.string.set_loading));
        root.addView(status);
        // A raw list that AudioImportTask fills on the executor; the adapter and the click
        // listener read the same list.
        ArrayList items = new ArrayList();
        ItemAdapter adapter = new ItemAdapter(items, this);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        // RowClickListener kind 0 reads the tapped item from the same list the adapter shows.
        list.setOnItemClickListener(new RowClickListener(items, this, 0));
        root.addView(list, fill);
        // The task receives the status text, list adapter and root view to update them once
        // loading ends, and importTreeUri, which may be null.
        executor.execute(new AudioImportTask(importTreeUri, this, mayRead, items, adapter, status, root));
        // The device's sounds need audio access; it is asked for once per visit of the page.
        if (!mayRead && importTreeUri == null && !audioPermissionAsked) {
            audioPermissionAsked = true;
            requestPermissions(new String[]{audioPermission()}, REQ_AUDIO_PERMISSION);
        }
        return heading;
    }

    private static String audioPermission() {
        // API 33 and up uses READ_MEDIA_AUDIO; older versions use READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private boolean hasAudioPermission() {
        return checkSelfPermission(audioPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    private TextView buildReading(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, str(R.string.set_reading));
        // Each switch reads its flag from Core, and a FlagSetter constant receives its changes.
        addSwitch(ui, col, R.string.set_hints, FlagSetter.Hints, Core.INSTANCE.flag("hints"));
        addSwitch(ui, col, R.string.set_list_position, FlagSetter.ListPosition, Core.INSTANCE.flag("list_position"));
        addSwitch(ui, col, R.string.set_announce_windows, FlagSetter.AnnounceWindows, Core.INSTANCE.flag("announce_windows"));
        addSwitch(ui, col, R.string.set_vibrate, FlagSetter.Vibrate, Core.INSTANCE.flag("vibrate"));
        addSwitch(ui, col, R.string.set_emoji_names, FlagSetter2.emojiNames, Core.INSTANCE.flag("emoji_names"));
        addSwitch(ui, col, R.string.set_read_scroll, FlagSetter2.readScroll, Core.INSTANCE.flag("read_scroll"));
        addSwitch(ui, col, R.string.set_smart_names, FlagSetter2.smartNames, Core.INSTANCE.flag("smart_names"));
        return heading;
    }

    /** One switch per reading granularity of the local menu; rc_disabled keeps the ones switched off. */
    private TextView buildReadingControls(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, str(R.string.set_rc));
        col.addView(ui.createBodyText(str(R.string.set_rc_hint)));
        HashSet<Integer> disabled = new HashSet<>();
        // "1, 3,x" parses to {1, 3}; an empty setting splits into one empty part, which fails to
        // parse and leaves the set empty.
        for (String part : Core.INSTANCE.get("rc_disabled").split(",")) {
            try {
                disabled.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        for (int n = 0; n < ReaderSettings.GRANULARITY_LABEL_IDS.length; n++) {
            // Each switch's handler shares the disabled set, with n as the granularity index and 2
            // as its kind.
            addSwitch(ui, col, ReaderSettings.GRANULARITY_LABEL_IDS[n], new OptionSelectHandler(disabled, n, 2),
                    !disabled.contains(n));
        }
        return heading;
    }

    private TextView buildPractice(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, str(R.string.set_practice));
        addSwitch(ui, col, R.string.set_practice_mode, new ActivityCallback(6, this), Core.INSTANCE.flag("practice_mode"));
        // The timeout is clamped to 1 to 30 minutes: 0 shows 1, and 45 shows 30.
        int minutes = Math.max(1, Math.min(30, Core.INSTANCE.int_("practice_timeout_min", 5)));
        col.addView(ui.createRow(str(R.string.practice_timeout), str(R.string.practice_timeout_n, minutes),
                new SoundPickerTask(this, minutes, 0)));
        String status = str(R.string.set_engine_status_text,
                str(ReaderService.instance != null ? R.string.set_running : R.string.set_not_running),
                str(ownGesturesEnabled() ? R.string.eng_src_own : R.string.eng_src_system));
        // SettingsTask kind 3 gets the finished status text, built from the running state and the
        // engine source.
        col.addView(ui.createRow(str(R.string.eng_status_title), null, new SettingsTask(this, status, 3)));
        col.addView(ui.createSectionTitle(str(R.string.ps_posture)));
        PostureMonitor monitor = new PostureMonitor(this, col, ui);
        col.addView(monitor.statusView);
        // The status is shown once before any sensor event arrives.
        monitor.updateStatus();
        SensorManager sensors = monitor.sensorManager;
        if (sensors != null) {
            Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                // Accelerometer and hinge sensors may each be missing; each is registered only if
                // present, and both at UI rate.
                sensors.registerListener(monitor, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
            Sensor hinge = sensors.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE);
            if (hinge != null) {
                sensors.registerListener(monitor, hinge, SensorManager.SENSOR_DELAY_UI);
            }
        }
        // Kept so the next render or onPause unregisters the listener.
        postureMonitor = monitor;
        return heading;
    }

    private void stopPostureMonitor() {
        PostureMonitor monitor = postureMonitor;
        // The field is cleared before unregistering, so a second call finds nothing to do.
        postureMonitor = null;
        if (monitor != null && monitor.sensorManager != null) {
            monitor.sensorManager.unregisterListener(monitor);
        }
    }

    private TextView buildOcr(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, str(R.string.set_ocr));
        int lang = indexOf(speechLangValues, Core.INSTANCE.get("ocr_lang"), 0);
        // ocr_lang "system" has index 3, so the row shows no value and the dialog preselects index
        // 0.
        col.addView(ui.createRow(str(R.string.ocr_lang), lang < 3 ? str(speechLangLabels[lang]) : null,
                new LanguageSettingsTask(this, speechLangLabels, lang < 3 ? lang : 0, speechLangValues, 0)));
        addSwitch(ui, col, R.string.set_auto_ocr, FlagSetter.AutoOcr, Core.INSTANCE.flag("auto_ocr"));
        addSwitch(ui, col, R.string.set_auto_ocr_screen, FlagSetter.AutoOcrScreen, Core.INSTANCE.flag("auto_ocr_screen"));
        addSwitch(ui, col, R.string.set_ocr_upscale, FlagSetter.OcrUpscale, Core.INSTANCE.flag("ocr_upscale"));
        addSwitch(ui, col, R.string.set_ocr_contrast, FlagSetter.OcrContrast, Core.INSTANCE.flag("ocr_contrast"));
        return heading;
    }

    private TextView buildAssistant(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, str(R.string.set_ai));
        // The same preferences file that onDestroy unregisters the listener from.
        SharedPreferences prefs = getSharedPreferences("fsr_lightning", Context.MODE_PRIVATE);
        // The key and model dialogs save without redrawing; the page follows the saved values.
        prefs.registerOnSharedPreferenceChangeListener(assistantPrefsListener);
        ApiSettingClickListener key = new ApiSettingClickListener(0, prefs, this);
        col.addView(ui.createRow(str(R.string.lt_key),
                str(prefs.getString("gemini_key", "").isEmpty() ? R.string.set_key_missing : R.string.set_key_set), () -> {
                    key.onClick(null);
                    return Unit.INSTANCE;
                }));
        ApiSettingClickListener model = new ApiSettingClickListener(1, prefs, this);
        col.addView(ui.createRow(str(R.string.lt_model), app.reader.LightningAssistant.getModel(this), () -> {
            model.onClick(null);
            return Unit.INSTANCE;
        }));
        // lightning_sfx counts as on when it was never saved.
        addSwitch(ui, col, R.string.set_lightning_sfx, new CallbackAdapter(4, prefs), prefs.getBoolean("lightning_sfx", true));
        addSwitch(ui, col, R.string.set_ai_summary, FlagSetter2.aiScreenSummary, Core.INSTANCE.flag("ai_screen_summary"));
        addSwitch(ui, col, R.string.set_ai_describe, FlagSetter2.aiDescribeImage, Core.INSTANCE.flag("ai_describe_image"));
        addSwitch(ui, col, R.string.set_ai_translate, FlagSetter2.aiTranslate, Core.INSTANCE.flag("ai_translate"));
        // The assistant listens through the microphone; only an activity can ask for it.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            col.addView(ui.createRow(str(R.string.set_allow_mic), str(R.string.lt_no_mic), () -> {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC_PERMISSION);
                return Unit.INSTANCE;
            }));
        }
        return heading;
    }

    private TextView buildShizuku(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, str(R.string.set_shizuku));
        Integer status = ShizukuShell.checkShizukuStatus(this);
        // A null status means Shizuku is ready; otherwise status is the string resource to show.
        col.addView(ui.createBodyText(str(status != null ? status : R.string.shz_ready)));
        col.addView(ui.createRow(str(R.string.set_shz_connect), null, new MainActions(0, this)));
        col.addView(ui.createRow(str(R.string.set_shz_open), null, new MainActions(1, this)));
        col.addView(ui.createSectionTitle(str(R.string.set_shz_tweaks)));
        for (Object item : TweakRunner.tweaks) {
            SettingToggle tweak = (SettingToggle) item;
            // Each tweak switch is labelled through sizeLabelRes; an unknown key gets the tweaks
            // section title.
            addSwitch(ui, col, sizeLabelRes(tweak.key), new CallbackAdapter(3, tweak), TweakRunner.isEnabled(tweak.key));
        }
        col.addView(ui.createRow(str(R.string.set_shz_apply), null, () -> {
            // ListenStarter kind 0 runs on the executor, off the UI thread.
            executor.execute(new ListenStarter(0, this));
            return Unit.INSTANCE;
        }));
        return heading;
    }

    private TextView buildAdvanced(UiBuilder ui, LinearLayout col) {
        TextView heading = addHeading(ui, col, str(R.string.set_advanced));
        addSwitch(ui, col, R.string.set_fast_mode, FlagSetter.FastMode, Core.INSTANCE.flag("fast_mode"));
        addSwitch(ui, col, R.string.set_stop_grace, FlagSetter.StopGrace, Core.INSTANCE.flag("stop_grace_16"));
        addSwitch(ui, col, R.string.set_lang_switch_legacy, FlagSetter.LangSwitchLegacy, Core.INSTANCE.flag("lang_switch_legacy"));
        addSwitch(ui, col, R.string.set_stop_order_legacy, FlagSetter.StopOrderLegacy, Core.INSTANCE.flag("stop_order_legacy"));
        addSwitch(ui, col, R.string.set_walk_cap_legacy, FlagSetter.WalkCapLegacy, Core.INSTANCE.flag("walk_cap_legacy"));
        addSwitch(ui, col, R.string.set_swipe_ocr_legacy, FlagSetter.SwipeOcrLegacy, Core.INSTANCE.flag("swipe_ocr_legacy"));
        addSwitch(ui, col, R.string.set_ocr97_legacy, FlagSetter.Ocr97Legacy, Core.INSTANCE.flag("ocr97_legacy"));
        addSwitch(ui, col, R.string.set_gesture_burst_legacy, FlagSetter.GestureBurstLegacy, Core.INSTANCE.flag("gesture_burst_legacy"));
        addSwitch(ui, col, R.string.set_mute_on_mic, FlagSetter.MuteOnMic, Core.INSTANCE.flag("mute_on_mic"));
        addSwitch(ui, col, R.string.set_hold_pct_say, FlagSetter.HoldPctSay, Core.INSTANCE.flag("hold_pct_say"));
        addSwitch(ui, col, R.string.set_confine_popups, FlagSetter.ConfinePopups, Core.INSTANCE.flag("confine_popups"));
        addSwitch(ui, col, R.string.set_allow_external, FlagSetter.AllowExternal, Core.INSTANCE.flag("allow_external"));
        col.addView(ui.createRow(str(R.string.perf_last_log), null, () -> {
            startActivity(new Intent(this, PerfLastLogActivity.class));
            return Unit.INSTANCE;
        }));
        col.addView(ui.createSectionTitle(str(R.string.set_companion)));
        ArrayList<InstalledApp> apps = InteropHelper.installedApps(this);
        // The adapter is called once per app to produce that row's status text.
        CallbackAdapter statusLine = new CallbackAdapter(0, this);
        for (InstalledApp app : apps) {
            // JsonCallback kind 2 receives the app when its row is tapped.
            col.addView(ui.createRow(appLabel(app.pkg), (String) statusLine.invoke(app), new app.reader.JsonCallback(this, app, 2)));
        }
        if (apps.isEmpty()) {
            col.addView(ui.createBodyText(str(R.string.set_companion_none)));
        }
        return heading;
    }

    // ---- Pickers ----

    /** Opens a document to read (write false) or creates one titled suggestedName to write; the Uri goes to onPicked. */
    public void startFilePicker(String suggestedName, Function1 onPicked, boolean write) {
        // Write mode creates a JSON document titled suggestedName; read mode opens a document of
        // any type.
        Intent intent = new Intent(write ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
        if (write) {
            intent.setType("application/json").putExtra(Intent.EXTRA_TITLE, suggestedName);
        } else {
            intent.setType("*/*");
        }
        // The callback is stored before launch and cleared again if no picker exists, so a later
        // result never finds a stale callback.
        pendingFilePick = onPicked;
        try {
            startActivityForResult(intent, REQ_FILE);
        } catch (ActivityNotFoundException e) {
            pendingFilePick = null;
            toast(str(R.string.io_failed));
        }
    }

    /** Folder picker for the import page (its sounds are listed there). */
    public static void openTreeChooser(MainActivity a) {
        // Static entry for callers holding the activity; it lists the folder on the import page,
        // not as a pack.
        a.openTreeChooser(false);
    }

    /** forPack: the folder becomes a new sound pack instead of being listed on the import page. */
    private void openTreeChooser(boolean forPack) {
        // Stored before the launch, since the answer only arrives later in onActivityResult.
        treePickForPack = forPack;
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_TREE);
        } catch (ActivityNotFoundException e) {
            toast(str(R.string.io_failed));
        }
    }

    /** Several audio or zip files for a new sound pack. */
    private void pickSoundFiles() {
        // The chooser shows any type but filters to audio and both zip MIME types, and allows
        // several files at once.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "application/zip", "application/x-zip-compressed"})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(intent, REQ_SOUND_FILES);
        } catch (ActivityNotFoundException e) {
            toast(str(R.string.io_failed));
        }
    }

    /** Asks for the new pack's name; an empty answer keeps the default (ActionListener kind 5). */
    private void askPackName(Function1 onName) {
        String fallback = str(R.string.set_pack_default);
        // The dialog starts with the default name filled in; ActionListener kind 5 receives both
        // onName and that default.
        UiBuilder.showInputDialog$default(getUiBuilder(), str(R.string.set_pack_name), fallback, null, false,
                new ActionListener(onName, fallback, 5), 28);
    }

    /** The installed-app picker: the chosen package name goes to onPicked. */
    public void loadGestureFile(Function1 onPicked) {
        // ServiceListTask kind 0 runs on the executor and hands the chosen package to onPicked.
        executor.execute(new ServiceListTask(this, onPicked, 0));
    }

    // ---- Gestures and their actions ----

    /** The stored action list of a gesture; empty when there is none or the core is not loaded. */
    public static JSONArray parseGestureActions(String gestureKey) {
        // Callers always get an array to loop over, even before the core is ready.
        if (!Core.INSTANCE.getReady()) {
            return new JSONArray();
        }
        try {
            return new JSONArray(Core.gestureActions(gestureKey));
        } catch (Throwable e) {
            return new JSONArray();
        }
    }

    /** Stores a gesture's actions and refreshes the open group list. */
    public void saveGestureActions(String gestureKey, JSONArray actions) {
        // Entries that are not JSON objects are skipped.
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action != null && action.has("logic")) {
                // Keeps "groups" in step with the conditions added or removed since.
                putLogicGroups(action, "OR".equals(action.optString("logic")));
            }
        }
        // While the core is not ready the actions are not stored, but the open list is still
        // refreshed.
        if (Core.INSTANCE.getReady()) {
            Core.setGestureActions(gestureKey, actions.toString());
        }
        if (groupAdapter != null) {
            // The refresh shows the new summary in the open group list.
            new AdapterRefresher(groupAdapter, 0).invoke();
        }
    }

    /**
     * Writes a rule's condition logic: "OR" (any) or "AND" (all), and "groups", the condition
     * indices that must all match in one group: one group per condition for OR, one group of all
     * conditions for AND.
     */
    public static void putLogicGroups(JSONObject rule, boolean any) {
        try {
            rule.put("logic", any ? "OR" : "AND");
            JSONArray conds = rule.optJSONArray("conds");
            // A missing "conds" counts as zero conditions.
            int count = conds != null ? conds.length() : 0;
            JSONArray groups = new JSONArray();
            JSONArray all = new JSONArray();
            for (int i = 0; i < count; i++) {
                // With 3 conditions, OR gives groups [[0],[1],[2]] and AND gives [[0,1,2]]. With
                // none, OR gives [] and AND gives [[]].
                if (any) {
                    groups.put(new JSONArray().put(i));
                } else {
                    all.put(i);
                }
            }
            if (!any) {
                groups.put(all);
            }
            rule.put("groups", groups);
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked, which keeps the method free
            // of throws clauses.
            throw new IllegalStateException(e);
        }
    }

    /** The actions of a gesture, then "add an action" and "reset" (ItemClickListener). */
    public static void showActionsDialog(MainActivity a, String gestureKey) {
        // The list is read fresh from the core each time the dialog opens.
        JSONArray actions = parseGestureActions(gestureKey);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            // An entry that is not an object is shown as its raw text.
            rows.add(action != null ? a.describeAction(action) : String.valueOf(actions.opt(i)));
        }
        rows.add(a.str(R.string.set_add_action));
        rows.add(a.str(R.string.gx_reset));
        new AlertDialog.Builder(a).setTitle(a.titleFor(gestureKey))
                .setItems(rows.toArray(new CharSequence[0]), new ItemClickListener(a, gestureKey, actions.length()))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The menu of one action. Each row carries the fixed id RuleMenuClickListener acts on: 0 add a
     * condition, 1 conditions, 2 any/all, 3 test, 4 test after the delay, 5 change its setting, 6
     * delay, 7 move up, 8 move down, 9 delete.
     */
    public void showActionMenu(String gestureKey, int position) {
        // Re-read from the core, so the menu reflects what is stored and not an older copy.
        JSONArray actions = parseGestureActions(gestureKey);
        JSONObject action = actions.optJSONObject(position);
        // A position past the end, for example after a delete, falls back to the actions list.
        if (action == null) {
            showActionsDialog(this, gestureKey);
            return;
        }
        JSONArray conds = action.optJSONArray("conds");
        int condCount = conds != null ? conds.length() : 0;
        long delay = action.optLong("delay", 0L);
        Rule rule = ActionCatalog.findAction(action.optString("type"));
        // ids runs parallel to rows. For an action with 2 conditions, no delay and an editable
        // setting, at position 0 of 3, ids becomes [0, 1, 2, 3, 5, 6, 8, 9].
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> rows = new ArrayList<>();
        ids.add(0);
        rows.add(str(R.string.gx_add_constraint));
        if (condCount > 0) {
            ids.add(1);
            rows.add(str(R.string.set_conditions, condCount));
        }
        if (condCount > 1) {
            ids.add(2);
            rows.add(str(R.string.set_logic_row,
                    str("OR".equals(action.optString("logic")) ? R.string.logic_any : R.string.logic_all)));
        }
        ids.add(3);
        rows.add(str(R.string.set_test));
        if (delay > 0) {
            ids.add(4);
            rows.add(str(R.string.set_test_delay));
        }
        // An unknown type, where rule is null, still gets the edit row.
        if (rule == null || rule.ask != app.actions.ActionKind.NONE) {
            ids.add(5);
            rows.add(str(R.string.set_edit_param));
        }
        ids.add(6);
        // Without a delay, the row reads as the plain delay title.
        rows.add(delay > 0 ? str(R.string.set_delay_row, formatDelay(delay)) : str(R.string.delay_title));
        // Move up only past the first position, and move down below only before the last.
        if (position > 0) {
            ids.add(7);
            rows.add(str(R.string.set_move_up));
        }
        if (position < actions.length() - 1) {
            ids.add(8);
            rows.add(str(R.string.set_move_down));
        }
        ids.add(9);
        rows.add(str(R.string.delete));
        new AlertDialog.Builder(this).setTitle(describeAction(action))
                .setItems(rows.toArray(new CharSequence[0]),
                        new RuleMenuClickListener(ids, this, action, gestureKey, position, actions))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** The conditions of one action; a tap offers invert or delete (ConditionMenuAction). */
    public void showConstraintMenu(String gestureKey, int position) {
        JSONArray actions = parseGestureActions(gestureKey);
        JSONObject action = actions.optJSONObject(position);
        JSONArray conds = action != null ? action.optJSONArray("conds") : null;
        // With no conditions left, the action's menu opens instead.
        if (conds == null || conds.length() == 0) {
            showActionMenu(gestureKey, position);
            return;
        }
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < conds.length(); i++) {
            JSONObject cond = conds.optJSONObject(i);
            // Each condition reads through describeCondition; non-object entries are shown raw.
            rows.add(cond != null ? describeCondition(cond) : String.valueOf(conds.opt(i)));
        }
        getUiBuilder().showChoiceDialog(str(R.string.set_conditions, conds.length()), rows, -1,
                new ConditionMenuAction(conds, this, action, gestureKey, actions, position));
    }

    /** Category, then action; the new action (with its setting asked for) goes to onPicked. */
    public void showGestureAddMenu(Function1 onPicked) {
        ArrayList<String> categories = new ArrayList<>();
        // Categories appear in ActionCatalog.categoryTitles order; ActionListener kind 10 leads
        // from the chosen category to its actions.
        for (int title : ActionCatalog.categoryTitles) {
            categories.add(str(title));
        }
        getUiBuilder().showChoiceDialog(str(R.string.set_add_action), categories, -1, new ActionListener(this, onPicked, 10));
    }

    /** Asks for what the action's kind needs, fills action, then calls onDone. */
    public void editActionParam(Rule rule, JSONObject action, Function0 onDone) {
        UiBuilder ui = getUiBuilder();
        String title = str(rule.titleId);
        // Each branch ends by calling onDone, directly or through the dialogs' callbacks, so the
        // caller can save after the edit.
        switch (rule.ask) {
            case NONE:
                onDone.invoke();
                break;
            case NAV: {
                ArrayList<String> kinds = new ArrayList<>();
                // The granularities offered are the inclusive index range ReaderSettings.VERSION
                // gives, labelled by GRANULARITY_LABEL_IDS.
                for (int i = ReaderSettings.VERSION.first; i <= ReaderSettings.VERSION.last; i++) {
                    kinds.add(str(ReaderSettings.GRANULARITY_LABEL_IDS[i]));
                }
                ui.showChoiceDialog(str(R.string.set_nav_kind), kinds, -1, new RuleEditAction(action, this, onDone));
                break;
            }
            case TOGGLE:
                // The mask 192 is 128 + 64; bit 64 is set, so the chosen mode is stored under
                // "mode".
                showModeChoice(onDone, this, action, R.string.mode_title, ActionCatalog.modeNames,
                        ActionCatalog.modeTitles, null, 192);
                break;
            case APP:
                // JsonCallback kind 4 receives the package picked from the app list.
                loadGestureFile(new app.actions.JsonCallback(action, onDone, 4));
                break;
            case ACTIVITY:
                loadGestureFile(new RuleEditAction(this, action, onDone, 2));
                break;
            case A11Y:
                // ServiceListTask kind 1 runs on the executor and hands the result to
                // RuleEditAction.
                executor.execute(new ServiceListTask(this, new RuleEditAction(action, onDone, this), 1));
                break;
            case FMD_RULE:
                // No list of the companion's rules reaches the app, so the rule is named by hand;
                // an empty target ("mode") sends it to the first installed companion.
                UiBuilder.showInputDialog$default(ui, str(R.string.set_fmd_rule_name), action.optString("param"), null,
                        false, new InputDialogAction(this, action, "param", onDone), 28);
                break;
            case YT: {
                // param is "query|channel"; the query is asked first, then the channel.
                String param = action.optString("param");
                int bar = param.indexOf('|');
                // "cats|news" gives query "cats" and channel "news"; "cats" with no bar gives
                // channel "".
                String query = bar >= 0 ? param.substring(0, bar) : param;
                String channel = bar >= 0 ? param.substring(bar + 1) : "";
                UiBuilder.showInputDialog$default(ui, title, query, null, false,
                        new InputDialogAction(this, channel, action, onDone), 28);
                break;
            }
            case TEXT:
            case TTS:
            case NUMBER:
            case INTENT:
            case SHELL:
                // Only NUMBER opens the input in number mode; the other kinds take free text into
                // "param".
                UiBuilder.showInputDialog$default(ui, title, action.optString("param"), null,
                        rule.ask == app.actions.ActionKind.NUMBER, new InputDialogAction(this, action, "param", onDone), 20);
                break;
            case MS:
                // The value field starts at 300 when the action has none.
                UiBuilder.showInputDialog$default(ui, title, String.valueOf(action.optInt("value", 300)), null, true,
                        new app.actions.JsonCallback(action, onDone, 6), 20);
                break;
            case GLOBAL:
                // The chosen name goes into "mode", and the current one is preselected.
                showChoiceDialog(this, action, rule.titleId, ActionCatalog.globalNames, ActionCatalog.globalTitles,
                        "mode", onDone);
                break;
            case RINGER:
                showChoiceDialog(this, action, rule.titleId, ActionCatalog.ringerNames, ActionCatalog.ringerTitles,
                        "mode", onDone);
                break;
            case SWIPE:
                showChoiceDialog(this, action, rule.titleId, ActionCatalog.directionNames,
                        ActionCatalog.directionTitles, "mode", onDone);
                break;
            case VOLUME:
                // The stream, then the change (ActionHandler kind 4), then a level for SET.
                showChoiceDialog(this, action, rule.titleId, ActionCatalog.streamNames, ActionCatalog.streamTitles,
                        "mode", new ActionHandler(this, action, onDone, 4));
                break;
            case BRIGHT:
                showChoiceDialog(this, action, rule.titleId, ActionCatalog.brightnessNames,
                        ActionCatalog.brightnessTitles, "mode", new ActionHandler(this, action, onDone, 5));
                break;
            case INTERACT:
                // The item's text, then click or long click.
                UiBuilder.showInputDialog$default(ui, title, action.optString("param"), null, false,
                        new InputDialogAction(this, action, "param", new ActionHandler(this, action, onDone, 0)), 28);
                break;
            case SETTING:
                // "scope key" (system, secure or global), then the value.
                UiBuilder.showInputDialog$default(ui, title, action.optString("param"), null, false,
                        new InputDialogAction(this, action, "param", new ActionHandler(this, action, onDone, 1)), 28);
                break;
            case NOTIF: {
                // The title (ActionHandler kind 2), then the text.
                Function0 askText = () -> {
                    UiBuilder.showInputDialog$default(ui, title, action.optString("param"), null, false,
                            new InputDialogAction(this, action, "param", onDone), 28);
                    return Unit.INSTANCE;
                };
                new ActionHandler(this, action, askText, 2).invoke();
                break;
            }
            default:
                // Any other kind completes with no questions asked.
                onDone.invoke();
                break;
        }
    }

    /** A choice over titles; the picked name goes into json under key, then onDone runs. The current value is checked. */
    public static void showChoiceDialog(MainActivity a, JSONObject json, int titleRes, String[] names, int[] titles,
                                        String key, Function0 onDone) {
        ArrayList<String> labels = new ArrayList<>(titles.length);
        for (int title : titles) {
            labels.add(a.str(title));
        }
        // An unset or unknown value gives -1, so nothing is checked.
        int selected = Arrays.asList(names).indexOf(json.optString(key));
        // SettingAction writes names[position] into json under key and then runs onDone.
        a.getUiBuilder().showChoiceDialog(a.str(titleRes), labels, selected, new SettingAction(json, key, names, onDone));
    }

    /**
     * {@link #showChoiceDialog} in the form with defaults: bit 64 of mask (or a null key) stands
     * for the key "mode".
     */
    public static void showModeChoice(Function0 commit, MainActivity a, JSONObject json, int titleRes, String[] names,
                                      int[] titles, String key, int mask) {
        // Mask 192 has bit 64 set, so key becomes "mode"; a null key also becomes "mode".
        if ((mask & 64) != 0 || key == null) {
            key = "mode";
        }
        showChoiceDialog(a, json, titleRes, names, titles, key, commit);
    }

    /**
     * Runs one action as a gesture would; withDelay waits for its "delay" first. With the reader
     * connected the core runs it, as for a gesture; without it, results and refusals come back
     * as toasts (ActivityCallback's message kind).
     */
    public void runTestAction(JSONObject action, boolean withDelay) {
        ReaderService service = ReaderService.instance;
        // A negative delay is treated as 0, and without withDelay the action runs at once.
        long delay = withDelay ? Math.max(0L, action.optLong("delay", 0L)) : 0L;
        if (service != null && Core.INSTANCE.getReady()) {
            // Posted on the UI handler, and the core receives the action as a JSON string.
            mainHandler.postDelayed(() -> Core.run(action.toString(), false), delay);
            return;
        }
        // The runner is rebuilt when the service it was built with has changed, for example after
        // the reader stopped; the old looper is quit first.
        if (testRunner == null || testRunner.service != service) {
            if (testRunner != null) {
                testRunner.handler.getLooper().quitSafely();
            }
            // ActivityCallback kind -1 receives the runner's results and refusals.
            testRunner = new ServiceContext(this, service, new ActivityCallback(-1, this));
        }
        // The action runs on the runner's own handler after the delay, not on the UI thread.
        testRunner.handler.postDelayed(new UiActionTask(testRunner, action.toString(), 0), delay);
    }

    /** The action's name, then its setting, its delay and how many conditions it has. */
    public String describeAction(JSONObject action) {
        String type = action.optString("type");
        Rule rule = ActionCatalog.findAction(type);
        // An unknown type shows the raw type string.
        StringBuilder text = new StringBuilder(rule != null ? str(rule.titleId) : type);
        String sep = str(R.string.sep_list);
        // Each non-empty "param", "mode" and "extra" is added in that order, separated by
        // sep_list.
        for (String key : new String[]{"param", "mode", "extra"}) {
            String value = action.optString(key);
            if (!value.isEmpty()) {
                text.append(sep).append(value);
            }
        }
        // "value" is added whenever present, even 0.
        if (action.has("value")) {
            text.append(sep).append(action.optString("value"));
        }
        long delay = action.optLong("delay", 0L);
        // For example, a delay of 1500 adds the delay text built by formatDelay; 0 adds nothing.
        if (delay > 0) {
            text.append(sep).append(str(R.string.set_after_delay, formatDelay(delay)));
        }
        JSONArray conds = action.optJSONArray("conds");
        if (conds != null && conds.length() > 0) {
            text.append(sep).append(str(R.string.set_n_conditions, conds.length()));
        }
        return text.toString();
    }

    private String formatDelay(long delayMs) {
        String[] units = {str(R.string.set_unit_h), str(R.string.set_unit_min), str(R.string.set_unit_s),
                str(R.string.set_unit_ms)};
        // The units run from hours down to milliseconds and are joined with spaces.
        return UtilsKt.formatDuration(delayMs, units, " ");
    }

    /** A condition's title (from ActionCatalog.conditionTypes), its parameter, and "not" when inverted. */
    public String describeCondition(JSONObject cond) {
        String type = cond.optString("type");
        String text = type;
        for (Object item : ActionCatalog.conditionTypes) {
            PromptItem state = (PromptItem) item;
            // A linear search; an unknown type keeps its raw name.
            if (state.label.equals(type)) {
                text = str(state.titleId);
                break;
            }
        }
        String param = cond.optString("param");
        if (!param.isEmpty()) {
            text = text + str(R.string.sep_list)
                    + (type.equals("FOREGROUND_APP") ? appLabel(param) : param);
        }
        // An inverted condition is wrapped in the set_cond_not text.
        return cond.optBoolean("not") ? str(R.string.set_cond_not, text) : text;
    }

    /** The state of the own gesture engine (Android 14 on). */
    public static boolean ownGesturesEnabled() {
        // Read straight from Core each time, so it is current on every redraw.
        return Core.INSTANCE.flag("own_gestures");
    }

    /** The label of a Shizuku speed-up (TweakRunner's keys). */
    public static int sizeLabelRes(String key) {
        // Keys not listed fall back to the tweaks section title.
        switch (key) {
            case "sz_renice":
                return R.string.set_sz_renice;
            case "sz_appops":
                return R.string.set_sz_appops;
            case "sz_idle":
                return R.string.set_sz_idle;
            case "sz_refresh":
                return R.string.set_sz_refresh;
            case "sz_anim":
                return R.string.set_sz_anim;
            case "sz_bucket":
                return R.string.set_sz_bucket;
            default:
                return R.string.set_shz_tweaks;
        }
    }

    // ---- Sounds ----

    /** The activity's own sound bank, made and warmed up on first use. */
    private SoundBank localSounds() {
        if (soundLibrary == null) {
            // The bank takes the application context, so it is not tied to this activity instance.
            soundLibrary = new SoundBank(getApplicationContext(), true);
            // Kind 3 loads the sounds (a new bank has no pool yet), kind 4 then warms the output.
            executor.execute(new SoundTask(soundLibrary, 3));
            executor.execute(new SoundTask(soundLibrary, 4));
        }
        // Later calls return the same bank without queueing the load again.
        return soundLibrary;
    }

    /**
     * Previews a sound code (SoundBank.tryPlayCode: 0-96 event, 100+ tone, 900+ pack, 999 tick;
     * -1 plays nothing), through the reader when it runs.
     */
    public static void applySoundSlot(int soundId, MainActivity a) {
        // Negative codes are dropped before any bank is made.
        if (soundId < 0) {
            return;
        }
        ReaderService service = ReaderService.instance;
        if (service != null) {
            // With the reader running, playback goes to the service's soundHandler thread and its
            // sounds.
            service.soundHandler.post(() -> service.getSounds().playCode(soundId));
        } else {
            SoundBank bank = a.localSounds();
            // On the single-thread executor, this playback runs after the load and warm-up that
            // localSounds queued on first use.
            a.executor.execute(() -> bank.playCode(soundId));
        }
    }

    /** After an event's source or volume changed: reload the sounds, play the event, redraw. */
    public void applySoundChange(int eventIndex) {
        ReaderService service = ReaderService.instance;
        if (service != null) {
            // Task 25 is queued before the delayed ServiceTask kind 10, so the event plays 150 ms
            // later, after the reload.
            service.soundHandler.post(new ServiceActionTask(25, service));
            service.soundHandler.postDelayed(new ServiceTask(service, eventIndex, 10), 150L);
        } else {
            // Without the reader, the own bank does the reload and playback on the executor.
            executor.execute(new ServiceTask2(localSounds(), this, eventIndex, 4));
        }
        // The redraw shows the event's new source label.
        renderTopScreen();
    }

    /** Pushes changed sound settings (volume, pacing, channels) to the sounds in use. */
    public static void postServiceUpdate(MainActivity a) {
        ReaderService service = ReaderService.instance;
        if (service != null) {
            // Only the sounds actually in use are updated: the reader's, or the own bank if it
            // exists.
            service.soundHandler.post(new ServiceActionTask(24, service));
        } else if (a.soundLibrary != null) {
            a.executor.execute(new app.interop.DispatchRunnable(a.soundLibrary, a, 12));
        }
    }

    /** Makes speech pick up changed speech settings (engine, language, rate, pitch, channel). */
    public static void flushServiceOutput(MainActivity a) {
        ReaderService service = ReaderService.instance;
        if (service != null) {
            // The reader's speech picks up the settings itself; otherwise the activity's own
            // speech is updated or shut down.
            service.getSpeech().refreshEngine();
        } else {
            a.applyOwnSpeechSettings();
        }
    }

    /** Drops loaded sounds after the user packs changed. */
    public void resetServiceCaches() {
        ReaderService service = ReaderService.instance;
        if (service != null) {
            // Both banks are reloaded when they exist; either may be missing.
            service.soundHandler.post(new ServiceActionTask(25, service));
        }
        if (soundLibrary != null) {
            executor.execute(new SoundTask(soundLibrary, 3));
        }
    }

    /** After gestures were reset: the reader reloads its gesture handling, and an open group list its summaries. */
    public void clearServiceState() {
        ReaderService service = ReaderService.instance;
        if (service != null) {
            // Task 19 runs on the service's main handler.
            service.mainHandler.post(new ServiceActionTask(19, service));
        }
        if (groupAdapter != null) {
            // The open group list redraws its summaries.
            new AdapterRefresher(groupAdapter, 0).invoke();
        }
    }

    /** Imports a file picked on the import page into the pending event, or asks which event it is for. */
    public void importSoundFile(AudioItem item) {
        // An event chosen earlier survives recreation through STATE_SLOT, and the file is imported
        // for it on the executor.
        if (pendingSoundSlot >= 0) {
            executor.execute(new ServiceTask2(this, pendingSoundSlot, item.uri));
            return;
        }
        ArrayList<String> events = new ArrayList<>();
        for (int label : SoundBank.EVENT_LABELS) {
            events.add(str(label));
        }
        // ActionListener kind 8 imports the file for whichever event the user picks.
        getUiBuilder().showChoiceDialog(str(R.string.set_use_sound_for), events, -1, new ActionListener(this, item, 8));
    }

    /** Shows the event's sound choices again after a file was imported for it. */
    public void showSoundSlot(int slot) {
        // The page is drawn first, so the event's choices open on top of the current content.
        renderTopScreen();
        // SoundPickerTask kind 1 opens the choices for the given event.
        new SoundPickerTask(this, slot, 1).invoke();
    }

    public void confirmDeletePack(VoicePack pack) {
        // PackAction kind 0 runs only after the delete is confirmed.
        getUiBuilder().showConfirmDialog(str(R.string.set_delete_pack), str(R.string.set_delete_pack_msg, pack.packName),
                str(R.string.delete), new PackAction(this, pack, 0));
    }

    /**
     * One step of the sound check: step n checks event n (ProblemCheckTask, which schedules the
     * next step); after the last event the problems found are shown.
     */
    public static void announceReportStep(int step, View anchor, ReaderService service, MainActivity a, SoundBank host,
                                          ArrayList problems) {
        // With N events, steps 0 to N-1 check one event each, and step N shows the report.
        if (step < SoundBank.EVENT_NAMES.length) {
            new ProblemCheckTask(step, anchor, service, a, host, a.str(SoundBank.EVENT_LABELS[step]), problems).run();
            return;
        }
        // Cleared so the check can be started again.
        a.reportMode = false;
        // No problems shows the OK text; otherwise the problems are joined one per line.
        String report = problems.isEmpty() ? a.str(R.string.set_check_ok) : String.join("\n", (List<String>) problems);
        a.getUiBuilder().showMessage(a.str(R.string.set_sound_check), report);
    }

    /** Redraws the page; runs as cancelHook after the own gesture engine was switched. */
    private static final class RenderHook extends Lambda implements Function0 {
        /**
         * The activity whose page is redrawn.
         */
        private final MainActivity activity;

        RenderHook(MainActivity activity) {
            // Arity 0 matches Function0.
            super(0);
            this.activity = activity;
        }

        @Override
        public Object invoke() {
            // Redraws the current top page, whichever it is.
            activity.renderTopScreen();
            return Unit.INSTANCE;
        }
    }
}
