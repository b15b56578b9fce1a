/*
 * Drives the launcher's settings activity under Robolectric the way a user does: helpers look up
 * visible views by their text, climb to a clickable ancestor, click, then run the main looper so
 * posted work lands before the next check. Dialogs are answered through the latest AlertDialog
 * Robolectric tracked, choosing list items by label or typing into its first field and pressing
 * the positive button. Results are checked on screen and by reading Core's stored settings and
 * gesture JSON. The controller's activity is replaced on recreate, so helpers always fetch it
 * anew.
 */
package com.bralavan.screenreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderHost;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.stubs.ShizukuStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.reader.PerfStats;
import app.reader.SoundBank;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen as the launcher opens it: pages pushed by tapping rows, dialogs answered as a
 * user does, settings read back through Core and after the activity is made again.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Built in setUp; after recreate() it hands out the new activity, which is why activity()
     * reads it each time instead of caching one.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // The screen shows whether the reader runs; here it does not.
        ReaderService.instance = null;
        // Core's config outlives a test: start every test from the defaults it relies on.
        assertTrue(Core.INSTANCE.getReady());
        // Language tests store a locale, so clear it before the activity is built and picks its
        // resources.
        Core.INSTANCE.set("app_locale", "");
        // Splitting on newlines can leave an empty name, for example after a trailing newline, and
        // that one is skipped.
        for (String name : Core.gestureNames().split("\n")) {
            if (!name.isEmpty()) Core.resetGesture(name);
        }
        // setup() runs the activity to resumed, so the home page with the "Settings" title is
        // already on screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Cleared again so a locale picked here cannot reach the next test class sharing Core.
        Core.INSTANCE.set("app_locale", "");
        // Undoes install() from the Shizuku test; tests that never installed it still call this.
        ShizukuStandIn.remove();
    }

    // ---- Home, pages, back ----

    @Test
    public void eachGroupRowOpensItsPageAndBackReturnsHome() {
        // The first text of a page is its title; any further text means the page drew its settings
        // under it.
        for (String group : new String[]{"Speech", "Sounds", "Reading", "Pronunciation and labels", "Reading controls",
                "Notifications", "App profiles", "Text recognition", "Assistant and AI", "Shizuku", "Advanced",
                "App language"}) {
            tapRow(group);
            List<String> page = texts(screen());
            assertEquals(group, page.get(0));
            assertTrue(group + " shows its settings: " + page, page.size() > 1);
            pressBack();
            assertEquals("Settings", texts(screen()).get(0));
        }
        // Back on the home page has no page to pop, so it finishes the activity.
        pressBack();
        assertTrue(activity().isFinishing());
    }

    @Test
    public void everySwitchOfEveryPageShowsItsNewStateAfterRecreate() {
        // Each switch is flipped once, so after recreate every one must show the opposite of its
        // state before.
        for (String page : new String[]{"Speech", "Sounds", "Reading", "Reading controls", "Notifications",
                "Text recognition", "Assistant and AI", "Shizuku", "Advanced"}) {
            tapRow(page);
            List<Boolean> before = switchStates();
            for (int i = 0; i < before.size(); i++) {
                // The list is looked up again for each click so the click lands on a switch that
                // is on screen now, even if an earlier click redrew the page.
                switches(screen()).get(i).performClick();
                idle();
            }
            controller.recreate();
            idle();
            List<Boolean> after = switchStates();
            assertEquals(page + " switches", before.size(), after.size());
            for (int i = 0; i < before.size(); i++) {
                // The switch text in the message names the failing row, since indexes alone say
                // little.
                assertEquals(page + " switch " + switches(screen()).get(i).getText(), !before.get(i), after.get(i));
            }
            pressBack();
        }
    }

    @Test
    public void anUnsetKeyboardEchoShowsCharacters() {
        // An empty stored value must fall back to the shown default.
        Core.INSTANCE.set("key_echo", "");
        tapRow("Speech");
        List<String> page = texts(screen());
        // Relies on the value text coming right after its label in view-tree order.
        assertEquals("Characters", page.get(page.indexOf("Keyboard echo") + 1));
    }

    @Test
    public void thePageStackSurvivesRecreate() {
        // Two pages deep, so the check covers the whole stack, not only the top page.
        tapRow("Sounds");
        tapRow("My sound packs");
        controller.recreate();
        idle();
        assertEquals("My sound packs", texts(screen()).get(0));
        pressBack();
        assertEquals("Sounds", texts(screen()).get(0));
        pressBack();
        assertEquals("Settings", texts(screen()).get(0));
    }

    // ---- Gestures ----

    @Test
    public void aGestureGetsAnActionWithItsParameterAndTheGroupListShowsIt() throws Exception {
        // The Gestures row opens a dialog of groups, not a page.
        tapRow("Gestures");
        assertEquals(List.of("One-finger swipes", "One-finger angle swipes", "Two-finger gestures",
                "Three- and four-finger gestures", "Own gesture engine, Off", "Gesture practice", "Reset all gestures"),
                items(dialog()));
        choose("One-finger swipes");
        assertEquals("One-finger swipes", texts(screen()).get(0));
        // A group row shows the gesture name and then a summary of its actions; with none set it
        // reads "Not assigned".
        assertEquals(List.of("Swipe up", "Not assigned"), row(groupList(), 0));

        // Row 0 of this group is swipe_up, which the saved JSON below is read from.
        shadowOf(groupList()).performItemClick(0);
        assertEquals(List.of("Add an action", "Reset gesture"), items(dialog()));
        choose("Add an action");
        choose("Apps");
        choose("Show message");
        assertEquals("Show message", shadowOf(dialog()).getTitle().toString());
        // Typed into the dialog's first field and sent with the positive button.
        answer("Hello");

        assertEquals("Added: Show message, Hello", ShadowToast.getTextOfLatestToast());
        JSONArray saved = new JSONArray(Core.gestureActions("swipe_up"));
        assertEquals("SHOW_TOAST", saved.getJSONObject(0).getString("type"));
        assertEquals("Hello", saved.getJSONObject(0).getString("param"));
        // After adding, the gesture's menu is shown again with the new action first and the fixed
        // entries after it.
        assertEquals(List.of("Show message, Hello", "Add an action", "Reset gesture"), items(dialog()));
        assertEquals(List.of("Swipe up", "Show message, Hello"), row(groupList(), 0));
    }

    @Test
    public void resetOneGestureAndResetAll() throws Exception {
        // Stored straight through Core so the page shows them as its first two rows, swipe_up at 0
        // and swipe_down at 1.
        Core.setGestureActions("swipe_up", "[{\"type\":\"READER_TIME\"}]");
        Core.setGestureActions("swipe_down", "[{\"type\":\"READER_BATTERY\"}]");
        openGroup("One-finger swipes");

        shadowOf(groupList()).performItemClick(0);
        choose("Reset gesture");
        assertEquals("Reset all actions of Swipe up?", shadowOf(dialog()).getMessage().toString());
        confirm();

        assertEquals("Swipe up reset.", ShadowToast.getTextOfLatestToast());
        // After a reset the parsed list of actions is empty, and the row falls back to "Not
        // assigned".
        assertEquals(0, MainActivity.parseGestureActions("swipe_up").length());
        assertEquals(List.of("Swipe up", "Not assigned"), row(groupList(), 0));
        // Resetting one gesture leaves its neighbour untouched.
        assertEquals(List.of("Swipe down", "Say battery level"), row(groupList(), 1));

        // Reset all lives in the Gestures dialog, so go home and reopen it.
        pressBack();
        tapRow("Gestures");
        choose("Reset all gestures");
        assertEquals("Reset all gestures to their defaults?", shadowOf(dialog()).getMessage().toString());
        confirm();

        assertEquals(0, MainActivity.parseGestureActions("swipe_down").length());
        openGroup("One-finger swipes");
        assertEquals(List.of("Swipe down", "Not assigned"), row(groupList(), 1));
    }

    @Test
    public void conditionsAreAddedCombinedInvertedAndDeleted() throws Exception {
        Core.setGestureActions("swipe_up", "[{\"type\":\"READER_TIME\"}]");
        // Opens the menu of the first action of swipe_up, READER_TIME here.
        openActionMenu("swipe_up", 0);

        choose("Add condition");
        choose("Time range");
        // The field starts with a default range; the answer below has spaces, which are stored
        // without them, as the JSON check shows.
        assertEquals("22:00-06:00", field(dialog()).getText().toString());
        answer("21:00 - 07:00");
        assertEquals("Condition added.", ShadowToast.getTextOfLatestToast());
        choose("Add condition");
        choose("App in front");
        // The app list is not read at once but awaited until it holds the entry.
        assertTrue(ReaderHost.await(() -> items(dialog()).contains("Screen Reader Lite")));
        choose("Screen Reader Lite");
        choose("Add condition");
        choose("Charging");
        JSONObject action = savedAction("swipe_up", 0);
        assertEquals("[{\"type\":\"TIME_RANGE\",\"param\":\"21:00-07:00\"},"
                + "{\"type\":\"FOREGROUND_APP\",\"param\":\"com.bralavan.screenreader.lite\"},{\"type\":\"CHARGING\"}]",
                action.getJSONArray("conds").toString());
        // With the default "all must match" logic the conditions form one group holding every
        // index.
        assertEquals("[[0,1,2]]", action.getJSONArray("groups").toString());

        // Switching to "any" turns each condition into a group of its own: three conditions give
        // [[0],[1],[2]].
        choose("Condition logic: All conditions must match.");
        assertEquals("Any condition may match.", ShadowToast.getTextOfLatestToast());
        assertEquals("[[0],[1],[2]]", savedAction("swipe_up", 0).getJSONArray("groups").toString());

        choose("Conditions (3)");
        choose("Charging");
        choose("Invert");
        // Inverting stores "not": true on that condition and its label gains the "not " prefix.
        assertTrue(savedAction("swipe_up", 0).getJSONArray("conds").getJSONObject(2).getBoolean("not"));
        assertEquals(List.of("Time range, 21:00-07:00", "App in front, Screen Reader Lite", "not Charging"),
                items(dialog()));
        // Deleting index 0 renumbers the rest, so the groups shrink to [[0],[1]] rather than
        // keeping a gap.
        choose("Time range, 21:00-07:00");
        choose("Delete");
        action = savedAction("swipe_up", 0);
        assertEquals(2, action.getJSONArray("conds").length());
        assertEquals("[[0],[1]]", action.getJSONArray("groups").toString());
        choose("not Charging");
        choose("Delete");
        choose("App in front, Screen Reader Lite");
        choose("Delete");
        action = savedAction("swipe_up", 0);
        // Once the last condition goes, the action carries none of the condition keys at all.
        assertFalse(action.has("conds") || action.has("logic") || action.has("groups"));
    }

    @Test
    public void anActionIsDelayedMovedEditedAndDeleted() throws Exception {
        // Two actions, so moving the first one down has somewhere to go.
        Core.setGestureActions("swipe_up", "[{\"type\":\"READER_TIME\"},{\"type\":\"SPEAK_TEXT\",\"param\":\"hi\"}]");
        openActionMenu("swipe_up", 0);

        choose("Delay");
        // Fields 2 and 3 take seconds and milliseconds: 2 s and 500 ms are stored as a delay of
        // 2500.
        List<EditText> fields = fields(dialog());
        fields.get(2).setText("2");
        fields.get(3).setText("500");
        confirm();
        assertEquals(2500, savedAction("swipe_up", 0).getLong("delay"));
        assertTrue(items(dialog()).contains("Delay: 2 s 500 ms"));

        choose("Move down");
        // The toast counts positions from 1, so position 2 is index 1 in the stored array.
        assertEquals("Moved Say the time, after 2 s 500 ms to position 2", ShadowToast.getTextOfLatestToast());
        assertEquals("READER_TIME", savedAction("swipe_up", 1).getString("type"));
        assertEquals("SPEAK_TEXT", savedAction("swipe_up", 0).getString("type"));

        // The menu belongs to the moved action; close it and open the one now first, SPEAK_TEXT.
        dialog().dismiss();
        shadowOf(groupList()).performItemClick(0);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        choose("Change its setting");
        // The edit field starts with the current parameter.
        assertEquals("hi", field(dialog()).getText().toString());
        answer("hello");
        assertEquals("hello", savedAction("swipe_up", 0).getString("param"));

        choose("Delete");
        assertEquals("Delete action?", shadowOf(dialog()).getTitle().toString());
        confirm();
        assertEquals("Deleted: Speak text, hello", ShadowToast.getTextOfLatestToast());
        // Of the two actions one remains.
        assertEquals(1, MainActivity.parseGestureActions("swipe_up").length());
    }

    @Test
    public void testingAnActionRunsItAndSaysWhenItNeedsTheReader() throws Exception {
        // The second action needs the reader, which setUp left off by clearing
        // ReaderService.instance.
        Core.setGestureActions("swipe_up", "[{\"type\":\"SHOW_TOAST\",\"param\":\"Hello\"},{\"type\":\"READER_NEXT\"}]");
        openActionMenu("swipe_up", 0);

        choose("Test this action");

        // The action's toast may show after the click returns, so wait for it.
        assertTrue(ReaderHost.await(() -> "Hello".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        dialog().dismiss();
        shadowOf(groupList()).performItemClick(0);
        // Item 1 of the gesture's menu is READER_NEXT.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        choose("Test this action");

        assertTrue(ReaderHost.await(() -> "Turn on the screen reader first.".equals(
                String.valueOf(ShadowToast.getTextOfLatestToast()))));
    }

    @Test
    public void anEmptyParameterOrAnUnknownActionGivesItsMessage() {
        // A type the app does not know, stored as is.
        Core.setGestureActions("swipe_down", "[{\"type\":\"NO_SUCH_ACTION\"}]");
        openGroup("One-finger swipes");
        shadowOf(groupList()).performItemClick(0);
        choose("Add an action");
        choose("Apps");
        choose("Show message");

        // Text of only spaces counts as empty, so nothing is added to swipe_up.
        answer("   ");

        assertEquals("Please enter some text.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, MainActivity.parseGestureActions("swipe_up").length());

        // Row 1 is swipe_down; item 0 of its menu is the unknown action.
        shadowOf(groupList()).performItemClick(1);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        choose("Change its setting");

        assertEquals("Action failed.", ShadowToast.getTextOfLatestToast());
        // The failed edit must leave the stored JSON as it was.
        assertEquals("[{\"type\":\"NO_SUCH_ACTION\"}]", Core.gestureActions("swipe_down"));
    }

    // ---- Language, sound check, Shizuku ----

    @Test
    public void theChosenLanguageIsAppliedAndTheLanguagePageIsLeft() {
        tapRow("App language");
        ListView list = listView(screen());
        // With app_locale cleared in setUp, the system language row is the selected one.
        assertEquals(List.of("System language", "Selected"), row(list, 0));

        // Row 1 is the language stored as "ar".
        shadowOf(list).performItemClick(1);
        idle();

        assertEquals("ar", Core.INSTANCE.get("app_locale"));
        // Choosing a language makes the activity anew, so this reads the current one from the
        // controller.
        MainActivity recreated = activity();
        assertEquals("ar", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, recreated.getResources().getConfiguration().getLayoutDirection());
        assertEquals("Settings", texts(screen()).get(0));
        // The home page shows the chosen language as the value of its row, and the language page
        // is gone.
        assertNotNull(find(screen(), "Arabic"));
    }

    @Test
    public void systemLanguageAfterAnotherRestoresTheDefaultLocale() {
        // Read before any change so the exact system locale can be compared after.
        Locale system = Locale.getDefault();
        tapRow("App language");
        shadowOf(listView(screen())).performItemClick(1);
        idle();
        assertEquals("ar", Locale.getDefault().getLanguage());

        tapRow("App language");
        shadowOf(listView(screen())).performItemClick(0);
        idle();
        assertEquals(system, Locale.getDefault());
    }

    @Test
    public void theLastPerformanceLogOpensFromAdvancedWithTheReadersLog() throws Exception {
        // The reader writes its performance log as it stops.
        ReaderHost.connect().disconnect();
        // The log lives in the app's files directory; waiting on it covers the write after
        // disconnect.
        File log = new File(activity().getFilesDir(), "perf_log.txt");
        assertTrue(ReaderHost.await(log::isFile));

        tapRow("Advanced");
        tapRow("Last performance log");
        // The row starts another activity; building it from that intent shows what the user would
        // see.
        Intent started = shadowOf(activity()).getNextStartedActivity();
        View shown = Robolectric.buildActivity(PerfLastLogActivity.class, started).setup().get().findViewById(android.R.id.content);
        // The log page shows a single text holding the whole file.
        assertEquals(List.of(new String(Files.readAllBytes(log.toPath()))), texts(shown));
        // A new process with the reader off: the app starts, and the last run's log still shows.
        Files.write(log.toPath(), "last run".getBytes(StandardCharsets.UTF_8));
        // Clearing the cached log file and running the application's onCreate again acts as a
        // fresh process start.
        PerfStats.logFile = null;
        RuntimeEnvironment.getApplication().onCreate();
        // Still on the Advanced page, so the row can be tapped directly.
        tapRow("Last performance log");
        started = shadowOf(activity()).getNextStartedActivity();
        shown = Robolectric.buildActivity(PerfLastLogActivity.class, started).setup().get().findViewById(android.R.id.content);
        assertEquals(List.of("last run"), texts(shown));
    }

    @Test
    public void theSoundCheckReportsTheSoundsThatWillNotBeHeard() throws Exception {
        silenceFocusAndMuteActivate();
        tapRow("Sounds");
        MainActivity a = activity();

        // With the reader off, the check uses the activity's own sound library and its executor.
        String report = checkAllSounds(() -> a.soundLibrary, () -> drain(a.executor));

        // Only the two overridden events are reported, each with its own reason.
        assertEquals("Focus. This sound is set to silent.\nActivate. This sound's volume is 0.", report);
    }

    @Test
    public void withTheReaderOnTheSoundCheckProbesTheReadersSounds() throws Exception {
        silenceFocusAndMuteActivate();
        ReaderHost host = ReaderHost.connect();
        try {
            tapRow("Sounds");

            // With the reader on, the check probes the service's sounds and waits on its sound
            // handler instead.
            String report = checkAllSounds(() -> host.service.getSounds(), () -> drain(host.service.soundHandler));

            assertEquals("Focus. This sound is set to silent.\nActivate. This sound's volume is 0.", report);
        } finally {
            // Disconnect even on failure so the reader is not left running for the next test.
            host.disconnect();
        }
    }

    @Test
    public void grantingShizukuPermissionRedrawsItsPage() {
        ShizukuStandIn.install(false);
        tapRow("Shizuku");
        assertNotNull(find(screen(), "Shizuku permission is not granted."));

        tapRow("Connect to Shizuku");

        assertNotNull(find(screen(), "Shizuku is ready."));
    }

    // ---- helpers ----

    /** The classic pack with the event "focus" silent and "activate" at volume 0. */
    private static void silenceFocusAndMuteActivate() {
        // Full pack volume so no event is reported for volume unless its own setting is 0.
        Core.INSTANCE.set("sound_pack", "classic");
        Core.INSTANCE.set("sound_volume", "100");
        // Each event's override is cleared first, so only the two set below can show in the
        // report.
        for (String event : SoundBank.EVENT_NAMES) {
            Core.INSTANCE.set("ec_src_" + event, "");
            Core.INSTANCE.set("ec_vol_" + event, "");
        }
        Core.INSTANCE.set("ec_src_focus", "silent");
        Core.INSTANCE.set("ec_vol_activate", "0");
    }

    /**
     * Taps "Check all sounds" and returns the report. bank is the sounds the check plays, sync
     * waits for the thread that loads and plays them.
     */
    private String checkAllSounds(java.util.function.Supplier<SoundBank> bank, Runnable sync) {
        // The finally clears the two overrides whatever happens.
        try {
            tapRow("Check all sounds");
            // The bank and its pool are made on another thread, so poll until both exist.
            assertTrue(ReaderHost.await(() -> bank.get() != null && bank.get().pool != null));
            sync.run();
            // The player reports each file loaded, as SoundPool does once it has decoded it.
            for (File wav : listFiles(new File(activity().getFilesDir(), "earcons"))) {
                try {
                    shadowOf(bank.get().pool).notifyPathLoaded(wav.getAbsolutePath(), true);
                } catch (RuntimeException notLoadedByThisPool) {
                }
            }
            // Up to 150 fake seconds, one at a time, draining the sound thread each step until the
            // report dialog appears.
            for (int i = 0; i < 150; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                sync.run();
                AlertDialog latest = dialog();
                // Only a dialog titled "Check all sounds" counts; an older dialog may still be the
                // latest one.
                if (latest != null && "Check all sounds".equals(String.valueOf(shadowOf(latest).getTitle()))) {
                    return shadowOf(latest).getMessage().toString();
                }
            }
            // Reached when 150 steps pass with no report.
            throw new AssertionError("no report");
        } finally {
            Core.INSTANCE.set("ec_src_focus", "");
            Core.INSTANCE.set("ec_vol_activate", "");
        }
    }

    /**
     * Blocks until a no-op task submitted now has run; any failure or interruption fails the test.
     */
    private static void drain(java.util.concurrent.ExecutorService executor) {
        try {
            executor.submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Posts a marker to the handler and waits up to 10 seconds for it to run on the handler's
     * thread; a timeout fails the assertion.
     */
    private static void drain(android.os.Handler handler) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        handler.post(done::countDown);
        try {
            assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void openGroup(String title) {
        tapRow("Gestures");
        choose(title);
    }

    private void openActionMenu(String gesture, int position) {
        openGroup("One-finger swipes");
        // The row index is the gesture's place in the first group's array; the dialog that opens
        // lists its actions, and position picks one.
        shadowOf(groupList()).performItemClick(java.util.Arrays.asList(MainActivity.gestureGroups[0]).indexOf(gesture));
        idle();
        shadowOf(dialog()).clickOnItem(position);
        idle();
    }

    /**
     * Parses the stored JSON afresh each call, so it always reflects the latest save.
     */
    private static JSONObject savedAction(String gesture, int position) throws Exception {
        return new JSONArray(Core.gestureActions(gesture)).getJSONObject(position);
    }

    private ListView groupList() {
        return listView(screen());
    }

    /**
     * Depth-first, returning the first ListView found, or null when there is none.
     */
    private static ListView listView(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = listView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> row(ListView list, int position) {
        // Asks the adapter for a fresh row view with no view to reuse, so rows not on screen can
        // be read too.
        return texts(list.getAdapter().getView(position, null, list));
    }

    private static AlertDialog dialog() {
        // The last dialog shown, even if it was since dismissed; null if none was shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog d) {
        ArrayList<String> out = new ArrayList<>();
        ListView list = d.getListView();
        // Labels come from the adapter's items; a dialog without a list gives an empty list.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    private static void choose(String item) {
        AlertDialog d = dialog();
        int index = items(d).indexOf(item);
        // Fails with the labels on offer when the item is missing, rather than clicking index -1.
        assertTrue("no item " + item + " in " + items(d), index >= 0);
        shadowOf(d).clickOnItem(index);
        idle();
    }

    private static EditText field(AlertDialog d) {
        // The first EditText in view-tree order; fails if the dialog has none.
        return fields(d).get(0);
    }

    private static List<EditText> fields(AlertDialog d) {
        ArrayList<EditText> out = new ArrayList<>();
        // Searches the whole dialog window, so fields in custom layouts are found in tree order.
        collectFields(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectFields(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectFields(group.getChildAt(i), out);
        }
    }

    private static void answer(String text) {
        field(dialog()).setText(text);
        confirm();
    }

    private static void confirm() {
        // performClick returns true only when a click listener ran, so a button with none fails
        // here.
        assertTrue(dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        idle();
    }

    private static List<File> listFiles(File dir) {
        ArrayList<File> out = new ArrayList<>();
        File[] children = dir.listFiles();
        // A missing or unreadable directory gives null, treated as empty.
        for (File child : children != null ? children : new File[0]) {
            if (child.isDirectory()) out.addAll(listFiles(child));
            else out.add(child);
        }
        return out;
    }

    private MainActivity activity() {
        // The current activity, which after recreate() is the new instance.
        return controller.get();
    }

    private View screen() {
        return activity().getWindow().getDecorView();
    }

    /** The system back key, as the user presses it. */
    private void pressBack() {
        // Down and up are both sent, as a real key press delivers them.
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void idle() {
        // Runs everything due on the main looper now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapRow(String title) {
        // The text is usually on a child of the row, so climb to the first clickable ancestor.
        View row = find(screen(), title);
        assertNotNull("no row " + title + " in " + texts(screen()), row);
        while (!row.isClickable() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        // Fails if no listener handled the click.
        assertTrue(row.performClick());
        idle();
    }

    private static View find(View view, String text) {
        // Hidden views and their children are skipped, so rows on pages that are not shown cannot
        // match.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // ListView rows are not searched; tests click those through performItemClick instead.
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * All non-empty texts of visible TextViews in depth-first order, which puts a page's title
     * first; switches and edit fields count too.
     */
    private static List<String> texts(View view) {
        ArrayList<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out so indexes match what a user would read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // Unlike find, this does go into ListViews.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    private List<Boolean> switchStates() {
        ArrayList<Boolean> out = new ArrayList<>();
        // States in screen order, so they line up by index with switches(screen()).
        for (Switch toggle : switches(screen())) out.add(toggle.isChecked());
        return out;
    }

    private static List<Switch> switches(View view) {
        ArrayList<Switch> out = new ArrayList<>();
        if (view instanceof Switch) out.add((Switch) view);
        // Switches inside ListView rows are not collected, and visibility is not checked.
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(switches(group.getChildAt(i)));
        }
        return out;
    }
}
