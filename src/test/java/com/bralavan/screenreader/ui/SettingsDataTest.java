/*
 * Drives MainActivity under Robolectric the way a user would. Helpers find a row by its visible
 * text and click it, pick items in the latest dialog, type into input dialogs and answer document
 * pickers. Picker answers are document Uris that the nested Docs provider serves from files in a
 * cache folder. Results are checked through Core.INSTANCE, shared preferences, toasts, dialog
 * messages, row subtitles and sound-pool shadows. Each test opens a new activity. setUp reinstalls
 * Docs and clears toasts, and tearDown resets the error sound. Background work is waited for with
 * ReaderHost.await, and ReaderHost.idle runs after every click, choice, OK and picker answer.
 */
package com.bralavan.screenreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderHost;

import app.actions.ActivityHandler;
import app.reader.SoundBank;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings that hold data: backup, sounds, speech, pronunciation, labels, notifications,
 * profiles and the assistant, each used from the launcher as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDataTest {

    // ---- Backup ----

    @Test
    public void backupExportThenImportRestoresTheSettings() throws Exception {
        MainActivity a = open();
        Core.INSTANCE.set("speech_rate", "135");
        // The export target is written empty into Docs.dir before the picker answer, because doc
        // serves a file only by its name there.
        File backup = file("backup.json", "");

        tap(a, R.string.set_export);
        answerPicker(a, backup, Intent.ACTION_CREATE_DOCUMENT);
        assertEquals(a.getString(R.string.io_saved), ShadowToast.getTextOfLatestToast());
        // The export goes through the FileOutputStream that serve registers, so this file now
        // holds the JSON the app wrote.
        String written = ReaderHost.read(backup);
        assertEquals("135", new JSONObject(written).optString("speech_rate"));

        // Setting 200 between export and import means a final 135 can only come from the imported
        // file.
        Core.INSTANCE.set("speech_rate", "200");
        tap(a, R.string.set_import);
        answerPicker(a, backup, Intent.ACTION_OPEN_DOCUMENT);
        assertEquals(a.getString(R.string.bk_imported), ShadowToast.getTextOfLatestToast());
        // int_ parses the stored string; 100 is returned only when the value is missing or
        // unusable.
        assertEquals(135, Core.INSTANCE.int_("speech_rate", 100));
    }

    @Test
    public void aBadBackupFileIsRefusedWithItsMessage() throws Exception {
        MainActivity a = open();
        // A known value set before the import shows, by staying 120, that the refused file changed
        // nothing.
        Core.INSTANCE.set("speech_rate", "120");
        tap(a, R.string.set_import);
        answerPicker(a, file("bad.json", "this is not a backup"), Intent.ACTION_OPEN_DOCUMENT);
        assertEquals(a.getString(R.string.bk_bad_file), ShadowToast.getTextOfLatestToast());
        assertEquals(120, Core.INSTANCE.int_("speech_rate", 100));
    }

    // ---- Sounds ----

    @Test
    public void aSoundChosenForAnEventIsSavedAndShown() {
        MainActivity a = open();
        // Clearing the source first means both the stored "silent" and the row subtitle come from
        // this choice.
        Core.INSTANCE.set("ec_src_error", "");
        tap(a, R.string.set_sounds);
        tap(a, R.string.snd_k_error);
        choose(a.getString(R.string.snd_src_silent));
        assertEquals("silent", Core.INSTANCE.get("ec_src_error"));
        // The stored value is the code "silent", while the row shows the localized label of the
        // same choice.
        assertEquals(a.getString(R.string.snd_src_silent), subtitle(a, R.string.snd_k_error));
    }

    @Test
    public void focusingASoundInTheEventListPlaysIt() throws Exception {
        MainActivity a = open();
        tap(a, R.string.set_sounds);
        tap(a, R.string.snd_k_error);
        // Row 2 + k is the tone of event k; event 6 is "gesture".
        View row = dialogRow(2 + 6);
        row.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        // get() blocks until the empty task has run on a.executor, before soundLibrary is read.
        a.executor.submit(() -> { }).get();
        SoundBank bank = a.soundLibrary;
        assertNotNull(bank);
        // The audio system reports the tone loaded; the preview asked for meanwhile plays then.
        String tone = bank.toSafeWav(bank.toneFile(6)).getAbsolutePath();
        // The load is reported after the preview was asked for, so this checks that a preview
        // waiting on a load plays once the load completes.
        shadowOf(bank.pool).notifyPathLoaded(tone, true);
        // Played paths are compared as exact strings, so the expected path must be built the same
        // way the bank builds it: toSafeWav of toneFile.
        assertTrue(shadowOf(bank.pool).wasPathPlayed(tone));
        // The list's Handler-backed scheduler, handed a value, has no slot to apply.
        new ActivityHandler(a.mainHandler).speak(6);
    }

    @Test
    public void withTheReaderOnFocusingASoundPlaysItWithTheReadersSounds() throws Exception {
        ReaderHost host = ReaderHost.connect();
        try {
            MainActivity a = open();
            tap(a, R.string.set_sounds);
            tap(a, R.string.snd_k_error);
            // Row 2 + 7: the tone of event 7, which no other test previews.
            dialogRow(2 + 7).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            // With the reader connected, the preview goes through the reader service's bank, not
            // the activity's soundLibrary.
            SoundBank bank = host.service.getSounds();
            // The reader's pool may be created after the focus event, so the test waits for it
            // before using its shadow.
            assertTrue(ReaderHost.await(() -> bank.pool != null));
            String tone = bank.toSafeWav(bank.toneFile(7)).getAbsolutePath();
            shadowOf(bank.pool).notifyPathLoaded(tone, true);
            assertTrue(ReaderHost.await(() -> shadowOf(bank.pool).wasPathPlayed(tone)));
        } finally {
            host.disconnect();
        }
    }

    @Test
    public void aSoundFileFromAPickedFolderBecomesTheEventSound() throws Exception {
        MainActivity a = open();
        Core.INSTANCE.set("ec_src_error", "");
        // Both files must exist before Docs.tree runs, because tree serves only the files present
        // when it is called.
        file("beep.wav", wav());
        // Files over 3 MiB are not offered.
        file("long.wav", new byte[3 * 1024 * 1024 + 1]);
        tap(a, R.string.set_sounds);
        tap(a, R.string.snd_k_error);
        choose(a.getString(R.string.snd_pick_file));
        tap(a, R.string.set_import_folder);
        // The folder picker is answered with a tree Uri, and the app lists the folder's children
        // through Docs.query.
        answerPicker(a, Intent.ACTION_OPEN_DOCUMENT_TREE, Docs.tree());
        ListView list = findList(a.getWindow().getDecorView());
        // The file over the limit is 3 * 1024 * 1024 + 1 = 3,145,729 bytes, one byte over 3 MiB,
        // so only beep.wav is listed and the count is 1.
        assertTrue(ReaderHost.await(() -> list.getAdapter().getCount() == 1));
        // Position 0 is the one listed file; the row view argument is null because only the
        // position matters here.
        list.performItemClick(null, 0, 0);
        assertTrue(ReaderHost.await(() -> a.getString(R.string.snd_file_set, a.getString(R.string.snd_k_error))
                .equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("file", Core.INSTANCE.get("ec_src_error"));
        assertEquals("beep.wav", Core.INSTANCE.get("ec_name_error"));
        File copied = new File(a.getFilesDir(), "earcons/custom/error");
        // wav() is 44 header bytes plus 800 samples of 2 bytes, 1644 in all, and the copy under
        // files/earcons/custom/error must have the same length.
        assertEquals(wav().length, copied.length());
        // After the file is set, the top of the screen stack is the sounds page again.
        assertEquals("sounds", a.screenStack.get(a.screenStack.size() - 1));
    }

    @Test
    public void aFileFromAFolderPickedOnTheSoundsPageAsksForItsEvent() throws Exception {
        MainActivity a = open();
        file("beep.wav", wav());
        tap(a, R.string.set_sounds);
        // An earlier "choose a file" for the error sound, left with back.
        tap(a, R.string.snd_k_error);
        choose(a.getString(R.string.snd_pick_file));
        // Back leaves the per-event file choice, so the file picked below is not yet tied to the
        // error event.
        a.onBackPressed();
        tap(a, R.string.set_import_folder);
        answerPicker(a, Intent.ACTION_OPEN_DOCUMENT_TREE, Docs.tree());
        ListView list = findList(a.getWindow().getDecorView());
        assertTrue(ReaderHost.await(() -> list.getAdapter().getCount() == 1));
        list.performItemClick(null, 0, 0);
        // With no event waiting for a file, the app asks which event should use it.
        assertEquals(a.getString(R.string.set_use_sound_for), String.valueOf(shadowOf(dialog()).getTitle()));
    }

    @Test
    public void choosingTheAlternativePackLoadsItsSounds() throws Exception {
        // Cleared before the activity opens, so the page starts from the default pack.
        Core.INSTANCE.set("sound_pack", "");
        MainActivity a = open();
        tap(a, R.string.set_sounds);
        tap(a, R.string.pack_title);
        choose(a.getString(R.string.pack_talkback));
        // Waits for the empty task on a.executor, after which the pack's files are expected on
        // disk.
        a.executor.submit(() -> { }).get();
        // The stored value is the pack's code, not its localized label.
        assertEquals("talkback", Core.INSTANCE.get("sound_pack"));
        // The pack's own sound of each event is copied out of the app for the sound pool.
        assertTrue(new File(a.getFilesDir(), "earcons/packs/talkback/focus.wav").length() > 44);
    }

    @Test
    public void aSoundPackIsImportedFromFilesSelectedAndDeleted() throws Exception {
        MainActivity a = open();
        tap(a, R.string.set_sounds);
        tap(a, R.string.set_my_packs);
        tap(a, R.string.set_pack_from_files);
        // One valid WAV is picked, and the pack name is typed into the dialog that follows.
        answerPicker(a, file("click.wav", wav()), Intent.ACTION_OPEN_DOCUMENT);
        enter("Mine");
        String done = a.getString(R.string.up_done, "Mine", 1, 1);
        // The import finishes in the background, so the test waits for the dialog message
        // formatted with "Mine" and the counts 1 and 1.
        assertTrue(ReaderHost.await(() -> done.equals(message())));
        String page = a.screenStack.get(a.screenStack.size() - 1);
        assertTrue(page, page.startsWith("upack:"));
        // After the import the page id is "upack:" plus the new pack's id, and that id is reused
        // below.
        String id = page.substring("upack:".length());

        tap(a, R.string.set_use_pack);
        // Using a user pack stores it as "user:" plus its id in sound_pack.
        assertEquals("user:" + id, Core.INSTANCE.get("sound_pack"));

        tap(a, R.string.set_delete_pack);
        ok();
        assertEquals(a.getString(R.string.up_deleted, "Mine"), ShadowToast.getTextOfLatestToast());
        // Deleting the pack in use also clears sound_pack back to "".
        assertEquals("", Core.INSTANCE.get("sound_pack"));
        // With no packs left, the page again offers import from files and shows set_no_packs.
        assertNotNull(find(a.getWindow().getDecorView(), a.getString(R.string.set_pack_from_files)));
        assertTrue(text(a).contains(a.getString(R.string.set_no_packs)));
    }

    @Test
    public void aPackFromAFileThatIsNoSoundReportsNoneFound() throws Exception {
        MainActivity a = open();
        tap(a, R.string.set_sounds);
        tap(a, R.string.set_my_packs);
        tap(a, R.string.set_pack_from_files);
        // The name ends in .wav, so Docs reports audio/wav, but the content is text; the app must
        // judge the bytes, not the type.
        answerPicker(a, file("broken.wav", "not a sound"), Intent.ACTION_OPEN_DOCUMENT);
        enter("Broken");
        assertTrue(ReaderHost.await(() -> a.getString(R.string.up_none).equals(message())));
        // With nothing imported, no pack page is opened, and my_packs stays on top of the stack.
        assertEquals("my_packs", a.screenStack.get(a.screenStack.size() - 1));
    }

    // ---- Speech ----

    @Test
    public void anInstalledSpeechEngineIsChosenOnTheSpeechPage() {
        ComponentName engine = new ComponentName("com.example.tts", "com.example.tts.Engine");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The engine is found only as a service with a TTS_SERVICE intent filter in
        // CATEGORY_DEFAULT, which the next lines add.
        pm.addServiceIfNotPresent(engine);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForService(engine, filter);
        Core.INSTANCE.set("speech_engine", "");
        MainActivity a = open();
        tap(a, R.string.set_speech);
        // The engine list is read after the activity's TextToSpeech reports ready.
        engineReady(a);
        String label = a.tts.getEngines().get(0).label;

        tap(a, R.string.rd_engine);
        choose(label);
        // The stored value is the engine's package name, while the dialog offered its label.
        assertEquals("com.example.tts", Core.INSTANCE.get("speech_engine"));
        // The engine reports ready again before the row is checked, this time after the chosen
        // engine was saved.
        engineReady(a);
        assertEquals(label, subtitle(a, R.string.rd_engine));
    }

    @Test
    public void theSpeechLanguageIsChosenOnTheSpeechPage() {
        // Starting from "auto" means the stored "en" and its subtitle come from this choice.
        Core.INSTANCE.set("speech_lang", "auto");
        MainActivity a = open();
        tap(a, R.string.set_speech);
        tap(a, R.string.rd_language);
        choose(a.getString(R.string.set_lang_en));
        assertEquals("en", Core.INSTANCE.get("speech_lang"));
        assertEquals(a.getString(R.string.set_lang_en), subtitle(a, R.string.rd_language));
    }

    @Test
    public void rateAndPitchSlidersSaveTheValueTheyShow() {
        // Both start at 100, so one scroll step must move rate above 100 and pitch below it.
        Core.INSTANCE.set("speech_rate", "100");
        Core.INSTANCE.set("speech_pitch", "100");
        MainActivity a = open();
        tap(a, R.string.set_speech);
        // Sliders are counted in depth-first view order, with rate first and pitch second on this
        // page.
        SeekBar rate = seekBar(a, 0), pitch = seekBar(a, 1);
        assertTrue(rate.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
        assertTrue(pitch.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
        int newRate = Core.INSTANCE.int_("speech_rate", 100), newPitch = Core.INSTANCE.int_("speech_pitch", 100);
        assertTrue(newRate > 100);
        assertTrue(newPitch < 100);
        // The spoken description is built from the saved value, so the slider and the setting
        // cannot disagree.
        assertEquals(a.getString(R.string.rd_rate, newRate), rate.getContentDescription().toString());
        assertEquals(a.getString(R.string.rd_pitch, newPitch), pitch.getContentDescription().toString());
    }

    @Test
    public void theTestPhraseIsSpokenByTheAppsOwnSpeechWithoutTheReader() {
        MainActivity a = open();
        tap(a, R.string.set_speech);
        engineReady(a);
        tap(a, R.string.set_test_phrase);
        // The phrase is checked on the activity's own TextToSpeech shadow, and no reader host is
        // connected in this test.
        assertEquals(a.getString(R.string.rd_test_phrase), shadowOf(a.tts).getLastSpokenText());
    }

    // ---- Pronunciation and labels ----

    @Test
    public void aPronunciationRuleIsAddedShownAndDeleted() {
        // Sending "[]" empties the dictionary, so the page later shows pr_none once the one rule
        // is deleted.
        Core.INSTANCE.call(Core.EV_PRON_SET, 0L, 0, "[]");
        MainActivity a = open();
        tap(a, R.string.set_pron);
        tap(a, R.string.set_dict);
        tap(a, R.string.pr_add);
        // Each enter types into the latest input dialog and presses OK: first the text to match,
        // then its replacement; ok() then confirms the rule.
        enter("Dr");
        enter("Doctor");
        ok();
        String entry = a.getString(R.string.pr_entry, "Dr", "Doctor");
        assertEquals(a.getString(R.string.pr_saved, entry), ShadowToast.getTextOfLatestToast());
        // Test: the core says the phrase with the rule just added.
        tap(a, R.string.pr_test);
        // The phrase goes to the core with the new rule in place: "Call Dr Smith" comes back as
        // "Call Doctor Smith" in the result dialog.
        enter("Call Dr Smith");
        assertEquals(a.getString(R.string.pr_test), String.valueOf(shadowOf(dialog()).getTitle()));
        assertEquals(a.getString(R.string.pr_test_result, "Call Doctor Smith"), message());

        // The rule's row is found by the same pr_entry text that the save toast quoted.
        tap(a, entry);
        choose(a.getString(R.string.delete));
        assertEquals(a.getString(R.string.pr_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(text(a).contains(a.getString(R.string.pr_none)));
    }

    @Test
    public void importsCountTheEntriesAddedAndTheTotal() throws Exception {
        // One existing rule plus two imported ones gives pr_imported with 2 added and 3 in total.
        Core.INSTANCE.call(Core.EV_PRON_SET, 0L, 0, "[{\"from\":\"Dr\",\"to\":\"Doctor\"}]");
        Core.INSTANCE.call(Core.EV_LABELS_SET, 0L, 0, "{\"labels\":[{\"id\":1,\"label\":\"Back\"},{\"id\":2,\"label\":\"Menu\"}]}");
        MainActivity a = open();
        tap(a, R.string.set_pron);
        tap(a, R.string.set_dict);
        tap(a, R.string.pr_import);
        answerPicker(a, file("pron.json", "[{\"from\":\"St\",\"to\":\"Street\"},{\"from\":\"Rd\",\"to\":\"Road\"}]"),
                Intent.ACTION_OPEN_DOCUMENT);
        assertEquals(a.getString(R.string.pr_imported, 2, 3), message());

        // Back returns from the dictionary to the pronunciation page, where the labels import row
        // is.
        a.onBackPressed();
        tap(a, R.string.lb_import);
        // This labels file is a bare array, and it still counts 1 imported label.
        answerPicker(a, file("labels.json", "[{\"id\":5,\"label\":\"Send\"}]"), Intent.ACTION_OPEN_DOCUMENT);
        assertEquals(a.getString(R.string.lb_imported, 1), message());
    }

    @Test
    public void anInvalidRegularExpressionIsSavedWithItsWarning() {
        Core.INSTANCE.call(Core.EV_PRON_SET, 0L, 0, "[]");
        MainActivity a = open();
        tap(a, R.string.set_pron);
        tap(a, R.string.set_dict);
        tap(a, R.string.pr_add);
        // "(unclosed" has no closing parenthesis, so it is not a valid regular expression.
        enter("(unclosed");
        enter("x");
        // The third item of the rule dialog's list is clicked before OK.
        shadowOf(dialog()).clickOnItem(2);
        ok();
        // The rule is still saved, and the dialog message gives pr_bad_regex.
        assertEquals(a.getString(R.string.pr_bad_regex), message());
    }

    @Test
    public void customLabelsAreImportedAndExportedAsFiles() throws Exception {
        Core.INSTANCE.call(Core.EV_LABELS_SET, 0L, 0, "{\"labels\":[]}");
        MainActivity a = open();
        tap(a, R.string.set_pron);
        tap(a, R.string.lb_import);
        // This labels file is an object with a labels array, the other form the import accepts.
        answerPicker(a, file("labels.json", "{\"v\":1,\"labels\":[{\"id\":5,\"label\":\"Send\"}]}"),
                Intent.ACTION_OPEN_DOCUMENT);
        assertEquals(a.getString(R.string.lb_imported, 1), message());
        // The imported label appears as a clickable row on the page.
        assertNotNull(find(a.getWindow().getDecorView(), "Send"));

        File out = file("labels-out.json", "");
        tap(a, R.string.lb_export);
        answerPicker(a, out, Intent.ACTION_CREATE_DOCUMENT);
        assertEquals(a.getString(R.string.io_saved), ShadowToast.getTextOfLatestToast());
        JSONObject written = new JSONObject(ReaderHost.read(out));
        // The export writes an object whose labels array holds the imported label.
        assertEquals("Send", written.getJSONArray("labels").getJSONObject(0).getString("label"));
    }

    @Test
    public void aLabelsFileThatIsNotJsonIsRefused() throws Exception {
        MainActivity a = open();
        tap(a, R.string.set_pron);
        tap(a, R.string.lb_import);
        // Text that is not JSON is refused with the general io_failed toast.
        answerPicker(a, file("notes.json", "Send, Back"), Intent.ACTION_OPEN_DOCUMENT);
        assertEquals(a.getString(R.string.io_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCustomLabelIsRenamedKeptWhenBlankAndRemoved() {
        // The label list is seeded with one label, id 5 "Send".
        Core.INSTANCE.call(Core.EV_LABELS_SET, 0L, 0, "{\"labels\":[{\"id\":5,\"label\":\"Send\"}]}");
        MainActivity a = open();
        tap(a, R.string.set_pron);
        tap(a, "Send");
        choose(a.getString(R.string.pr_edit));
        // Text that is blank after trimming keeps the old label, so the "Send" row is still there.
        enter("   ");
        assertNotNull(find(a.getWindow().getDecorView(), "Send"));

        tap(a, "Send");
        choose(a.getString(R.string.pr_edit));
        enter(" Post ");
        // The raw JSON must contain "Post" with its quotes, so any spaces left from " Post " would
        // fail the check.
        assertTrue(Core.INSTANCE.call(Core.EV_LABELS_GET, 0L, 0, null).contains("\"Post\""));
        tap(a, "Post");
        choose(a.getString(R.string.delete));
        assertEquals(a.getString(R.string.lb_removed), ShadowToast.getTextOfLatestToast());
        assertTrue(text(a).contains(a.getString(R.string.lb_none)));
    }

    // ---- Notifications, profiles, assistant ----

    @Test
    public void anAppIsGivenItsOwnNotificationReading() {
        // The app gets a launcher entry, so the list of apps on the notifications page can offer
        // "Chat".
        installApp("com.example.chat", "Chat");
        Core.INSTANCE.set("notif_apps", "");
        Core.INSTANCE.set("notif_read", "all");
        MainActivity a = open();
        tap(a, R.string.set_notif);
        tap(a, R.string.nt_add_app);
        // The app list is filled by background work, so the test waits until its dialog offers
        // "Chat".
        awaitDialogItem("Chat");
        choose("Chat");
        choose(a.getString(R.string.nt_mode_title));
        // The per-app modes are stored as a JSON object that maps the package name to the mode
        // code.
        assertEquals("{\"com.example.chat\":\"title\"}", Core.INSTANCE.get("notif_apps"));
        assertEquals(a.getString(R.string.nt_mode_title), subtitle(a, "Chat"));

        tap(a, R.string.nt_general);
        choose(a.getString(R.string.nt_mode_off));
        // The general mode is a separate setting from the per-app map above.
        assertEquals("off", Core.INSTANCE.get("notif_read"));
    }

    @Test
    public void theNotificationHistoryListsTheNotificationsAndReadsOneAloud() {
        ReaderHost host = ReaderHost.connect();
        try {
            MainActivity a = open();
            tap(a, R.string.set_notif);
            // The history is cleared first, so the page holds only the two notifications posted
            // below.
            tap(a, R.string.nt_clear);
            postNotification(host, "com.example.chat", "First", "one");
            postNotification(host, "com.example.chat", "Second", "two");
            tap(a, R.string.nt_history);
            String page = text(a);
            assertTrue(page, page.contains("Second") && page.contains("First"));

            // A history row's text is the package name, then sep_list, then the title.
            tap(a, "com.example.chat" + a.getString(R.string.sep_list) + "First");
            // Reading a notification aloud speaks its title and body joined by ", ".
            assertTrue(host.spoken().toString(), host.awaitSpoken("First, one"));
        } finally {
            host.disconnect();
        }
    }

    @Test
    public void anAppProfileIsMadeAndItsSpeechRateSet() throws Exception {
        installApp("com.example.maps", "Maps");
        MainActivity a = open();
        tap(a, R.string.set_profiles);
        tap(a, R.string.pf_add);
        awaitDialogItem("Maps");
        choose("Maps");
        // Choosing the app opens its profile page, whose id is "prof:" plus the package name.
        assertEquals("prof:com.example.maps", a.screenStack.get(a.screenStack.size() - 1));

        tap(a, R.string.pf_speech_rate);
        choose(a.getString(R.string.pf_rate_n, 150));
        JSONObject profile = new JSONObject(
                Core.INSTANCE.call(Core.EV_PROFILE_GET, 0L, 0, "com.example.maps"));
        // The profile keeps its overrides as strings under "settings", so the rate is "150", not a
        // number.
        assertEquals("150", profile.getJSONObject("settings").getString("speech_rate"));
        assertEquals(a.getString(R.string.pf_rate_n, 150), subtitle(a, R.string.pf_speech_rate));
    }

    @Test
    public void theAssistantKeyAndModelAreSaved() {
        MainActivity a = open();
        // The assistant's settings are kept in this preferences file, not in Core.
        SharedPreferences prefs = a.getSharedPreferences("fsr_lightning", Context.MODE_PRIVATE);
        tap(a, R.string.set_ai);
        tap(a, R.string.lt_key);
        enter("my key AIzaXYZ 123");
        // Only one word of the typed text is stored as the key, and the row shows set_key_set
        // rather than the key.
        assertEquals("AIzaXYZ", prefs.getString("gemini_key", null));
        assertEquals(a.getString(R.string.lt_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.set_key_set), subtitle(a, R.string.lt_key));

        tap(a, R.string.lt_model);
        enter(" gemini-2.0-pro ");
        // The model name is stored and shown without its surrounding spaces.
        assertEquals("gemini-2.0-pro", prefs.getString("gemini_model", null));
        assertEquals("gemini-2.0-pro", subtitle(a, R.string.lt_model));
    }

    // ---- Helpers ----

    /** An installed app with a launcher entry. */
    private static void installApp(String pkg, String label) {
        // The label is set on both the application and the launcher activity, so any lookup of the
        // app's label finds "Chat" or "Maps".
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        // Without this MAIN and LAUNCHER filter the activity would not be found among launchable
        // apps.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** Waits for the list dialog that the background work opens to offer the item. */
    private static void awaitDialogItem(String item) {
        assertTrue(ReaderHost.await(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // While the dialog, its list or the adapter is still missing, this poll returns false
            // and the wait goes on.
            if (d == null || d.getListView() == null || d.getListView().getAdapter() == null) return false;
            for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
                // Items are compared through String.valueOf, the same way choose matches them.
                if (item.equals(String.valueOf(d.getListView().getAdapter().getItem(i)))) return true;
            }
            return false;
        }));
    }

    /** An app posts a notification: Android sends the reader the notification event. */
    private static void postNotification(ReaderHost host, String pkg, String title, String body) {
        host.postNotification(pkg, title, body);
        // The test waits until the core's notification list holds the title, so nothing is read
        // from the history page before the event arrives.
        assertTrue(ReaderHost.await(() -> Core.INSTANCE.call(Core.EV_NOTIF_LIST, 0L, 0, null).contains(title)));
    }

    /** The engine of the activity's own speech reports ready, as Android does. */
    private static void engineReady(MainActivity a) {
        assertNotNull(a.tts);
        // The init listener is called directly with SUCCESS, in place of the engine binding that
        // would call it.
        shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ReaderHost.idle();
    }

    /** The n-th slider on the page shown. */
    private static SeekBar seekBar(MainActivity a, int n) {
        List<View> bars = new ArrayList<>();
        collectBars(a.getWindow().getDecorView(), bars);
        // Throws IndexOutOfBoundsException when the page has fewer than n + 1 sliders.
        return (SeekBar) bars.get(n);
    }

    private static void collectBars(View v, List<View> out) {
        // A SeekBar is not a ViewGroup, so the search stops at it.
        if (v instanceof SeekBar) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectBars(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The subtitle of the row titled with the string. */
    private static String subtitle(MainActivity a, int titleRes) {
        return subtitle(a, a.getString(titleRes));
    }

    private static String subtitle(MainActivity a, String title) {
        // The row found must be a ViewGroup; a clickable TextView match would fail this cast.
        ViewGroup row = (ViewGroup) find(a.getWindow().getDecorView(), title);
        assertNotNull(row);
        // The subtitle is the row's second child, and a row with only a title gives null.
        return row.getChildCount() > 1 ? ((TextView) row.getChildAt(1)).getText().toString() : null;
    }

    /** Every text on the page shown. */
    private static String text(MainActivity a) {
        StringBuilder out = new StringBuilder();
        collect(a.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // EditText and Button extend TextView, so their text is collected too, one line per view
        // in depth-first order.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The message of the dialog shown. */
    private static String message() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Null only when no dialog was shown; a dialog without a message gives the string "null".
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** The row view of a list dialog, as its list shows it. */
    private static View dialogRow(int position) {
        ListView list = findList(dialog().getWindow().getDecorView());
        // getView builds a new row from the adapter, not the view on screen, so events sent to it
        // go through the adapter's own listeners.
        return list.getAdapter().getView(position, null, list);
    }

    @Before
    public void setUp() {
        // The provider and its folder are set up for every test, since answerPicker and Docs.tree
        // rely on them.
        Docs.install();
        // Clearing toasts means getTextOfLatestToast can only return a toast from the current
        // test.
        ShadowToast.reset();
    }

    /** The error event's sound, which tests here change, is the default again for the tests after. */
    @After
    public void tearDown() {
        // Runs even when a test fails, so a failed test cannot leave its chosen error sound to the
        // next one.
        Core.INSTANCE.set("ec_src_error", "");
    }

    private static MainActivity open() {
        // setup() takes the activity through create, start, resume and visible, so its first page
        // is built before any tap.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks the row titled with the string, on the page shown. */
    private static void tap(MainActivity a, int titleRes) {
        tap(a, a.getString(titleRes));
    }

    private static void tap(MainActivity a, String title) {
        View row = find(a.getWindow().getDecorView(), title);
        // The failure message names the row text, so a missing row shows which step went wrong.
        assertNotNull("no row " + title, row);
        assertTrue(row.performClick());
        // The click may post work, and idle runs before the next step reads the page.
        ReaderHost.idle();
    }

    /** The clickable view holding a TextView with exactly that text. */
    private static View find(View v, String text) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // A row counts when it is a clickable group whose first child is a TextView with
            // exactly this text; matching child text alone is not enough.
            if (g.isClickable() && g.getChildCount() > 0 && g.getChildAt(0) instanceof TextView
                    && text.equals(((TextView) g.getChildAt(0)).getText().toString())) {
                return g;
            }
            // Depth-first, so the first match in view order wins when two rows share a title.
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        } else if (v instanceof TextView && v.isClickable() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        return null;
    }

    private static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** Picks the item with that text in the dialog shown (plain, radio or list dialog). */
    private static void choose(String item) {
        AlertDialog d = dialog();
        ListView list = d.getListView();
        // Plain and radio dialogs have their own list; a dialog with a custom list needs a search
        // of its views instead.
        if (list == null || list.getAdapter() == null) {
            list = findList(d.getWindow().getDecorView());
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object entry = list.getAdapter().getItem(i);
            if (item.equals(String.valueOf(entry))) {
                // The dialog's own list is clicked through the shadow so the dialog's item
                // listener fires, and a custom list through performItemClick.
                if (d.getListView() == list) {
                    shadowOf(d).clickOnItem(i);
                } else {
                    list.performItemClick(null, i, i);
                }
                ReaderHost.idle();
                return;
            }
        }
        // Reached only when no entry matches, which names the missing item.
        throw new AssertionError("no item " + item);
    }

    private static ListView findList(View v) {
        // The first ListView in depth-first order is returned, so a page or dialog with two lists
        // gives the outer or earlier one.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Presses OK in the dialog shown. */
    private static void ok() {
        // Throws if the latest dialog has no OK button.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReaderHost.idle();
    }

    /** Types into the input dialog shown and presses OK. */
    private static void enter(String text) {
        AlertDialog d = dialog();
        EditText field = findEdit(d.getWindow().getDecorView());
        assertNotNull("no input field", field);
        // Only the first EditText found in the dialog is filled.
        field.setText(text);
        ok();
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Answers the picker the activity started, as Android does, with the Uri of a document. */
    private static Uri answerPicker(Activity a, String action, Uri uri) {
        // getNextStartedActivityForResult takes the started intent off the queue, so each picker
        // can be answered only once.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("no picker started", started);
        // Checks that the app opened the expected kind of picker: create, open or open tree.
        assertEquals(action, started.intent.getAction());
        // The result is sent for that same intent, with the document Uri as its data, as the
        // system picker would return it.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ReaderHost.idle();
        return uri;
    }

    private static Uri answerPicker(Activity a, File f, String action) {
        return answerPicker(a, action, doc(f));
    }

    /** The document Uri of a file the test wrote, as the system's document picker gives it. */
    private static Uri doc(File f) {
        // The document id is the file name, which Docs.query and getType turn back into a file in
        // dir.
        return Docs.serve(DocumentsContract.buildDocumentUri(Docs.AUTHORITY, f.getName()), f);
    }

    private static File file(String name, String content) throws Exception {
        return file(name, content.getBytes(StandardCharsets.UTF_8));
    }

    private static File file(String name, byte[] content) throws Exception {
        File f = new File(Docs.dir, name);
        // Files.write replaces an existing file of the same name, so each test writes its own
        // content.
        Files.write(f.toPath(), content);
        return f;
    }

    /** A short 16-bit mono PCM WAV: a 440 Hz tone of 0.1 s. */
    private static byte[] wav() {
        // 800 samples at 8000 Hz is 0.1 s, and each sample takes 2 bytes, 1600 bytes of data in
        // all.
        int rate = 8000, n = 800;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + 1600 = 1636, the total length of 1644 minus the 8 bytes of "RIFF"
        // and the size field.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // The fmt chunk is 16 bytes: PCM format 1, 1 channel, 8000 Hz, 16000 bytes per second,
        // block size 2 and 16 bits.
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) {
            // The amplitude is 8000 out of a 16-bit maximum of 32767, so no sample overflows the
            // cast to short.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }

    /**
     * The device's document storage as the pickers see it: the files in one folder, listed under a
     * tree Uri and read or written through the content resolver.
     */
    public static final class Docs extends ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * Static and set by install, so every instance and the static helpers share the one
         * folder.
         */
        static File dir;

        static void install() {
            dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "docs");
            dir.mkdirs();
            // Registers the provider under AUTHORITY, so document and tree Uris of that authority
            // reach query and getType.
            Robolectric.setupContentProvider(Docs.class, AUTHORITY);
        }

        /** Lets the content resolver read and write the file under uri. */
        static Uri serve(Uri uri, File f) {
            ShadowContentResolver r = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
            // Each read opens a new FileInputStream, so the file can be read more than once, as
            // export followed by import needs.
            r.registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(f);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // A FileOutputStream replaces the file's content, so an export never leaves earlier
            // bytes behind.
            r.registerOutputStreamSupplier(uri, () -> {
                try {
                    return new FileOutputStream(f);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return uri;
        }

        /** The folder as a picked tree, its files readable under their tree document Uris. */
        static Uri tree() {
            Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "folder");
            // Only files present at this call get readable tree Uris, so tests write files before
            // calling tree.
            for (File f : dir.listFiles()) {
                serve(DocumentsContract.buildDocumentUriUsingTree(tree, f.getName()), f);
            }
            return tree;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // With no projection, the display name and size columns are returned.
            String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            // A path ending in "/children" lists the whole folder; any other Uri names a single
            // file by its document id.
            File[] files = uri.getPath().endsWith("/children") ? dir.listFiles()
                    : new File[]{new File(dir, DocumentsContract.getDocumentId(uri))};
            for (File f : files) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (columns[i]) {
                        case "document_id":
                        case "_display_name":
                            row[i] = f.getName();
                            break;
                        case "mime_type":
                            row[i] = type(f);
                            break;
                        case "_size":
                            row[i] = f.length();
                            break;
                        // Unrequested or unknown columns stay null in the row.
                        default:
                            break;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        private static String type(File f) {
            // The type is chosen by extension alone, so a .wav file of text is still reported as
            // audio/wav.
            return f.getName().endsWith(".wav") ? "audio/wav" : "application/json";
        }

        @Override
        public String getType(Uri uri) {
            return type(new File(dir, DocumentsContract.getDocumentId(uri)));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is created, removed or changed through these methods; documents are written
            // only through the output streams that serve registers.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
