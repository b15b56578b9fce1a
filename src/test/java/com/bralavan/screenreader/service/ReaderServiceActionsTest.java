/*
 * Checks the service's side of gesture actions, notifications, the screen summary and spelling.
 * Each test runs named actions through Core.runNamed and reads the results from the TTS shadow,
 * the audio manager, the core's settings and the dialogs that open. setUp resets the notification
 * settings and clears the core's notification history before connecting, because the core keeps
 * this state across tests. tearDown removes the connection that accessibilityFocusIs registers and
 * disconnects the host. Most assertions pass the spoken list as their message, so a failure shows
 * what was said.
 */
package com.bralavan.screenreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bralavan.screenreader.service.ReaderHost.await;
import static com.bralavan.screenreader.service.ReaderHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.IAccessibilityInteractionConnectionCallback;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;

import java.lang.reflect.Proxy;
import java.util.Date;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The actions the core hands to the service's ServiceContext for a gesture (Core.runNamed ->
 * ACTION effect, or the core's own answer), notifications, and the spell job, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderServiceActionsTest {

    /**
     * Id under which accessibilityFocusIs registers its proxy connection. tearDown removes it
     * whether or not the test added it.
     */
    private static final int CONNECTION = 4711;

    private ReaderHost host;

    @Before
    public void setUp() {
        Core.INSTANCE.set("notif_read", "all");
        Core.INSTANCE.set("notif_apps", "");
        Core.INSTANCE.setFlag("notifications", true);
        // Empties the core's notification history, so the history test's count of one covers only
        // its own post.
        Core.INSTANCE.call(Core.EV_NOTIF_CLEAR, 0L, 0, null);
        host = ReaderHost.connect();
    }

    @After
    public void tearDown() {
        AccessibilityInteractionClient.removeConnection(CONNECTION);
        host.disconnect();
    }

    // ---- gesture actions ----

    @Test
    public void timeGestureSpeaksTodaysDate() {
        Core.runNamed("READER_TIME");
        // The expected text is today's date in the default locale's FULL style.
        assertTrue(host.spoken().toString(), host.awaitSpoken(
                java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(new Date())));
    }

    @Test
    public void batteryGestureSpeaksLevelAndCharging() {
        // A sticky broadcast stays with the system after it is sent, so the battery action finds
        // it later. Level 45 of scale 50 is 45 * 100 / 50 = 90, the percentage the spoken text is
        // checked for.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Core.runNamed("READER_BATTERY");
        assertTrue(host.spoken().toString(),
                host.awaitSpoken(text(R.string.st_battery, 90) + ", " + text(R.string.st_charging)));
    }

    @Test
    public void rateAndPitchGesturesStoreTheSettingAndReachTheEngine() {
        // Rate starts at 140 and pitch at 100. One step up each is expected to give 150 and 110
        // below.
        Core.INSTANCE.set("speech_rate", "140");
        Core.INSTANCE.set("speech_pitch", "100");
        Core.runNamed("READER_RATE_UP");
        Core.runNamed("READER_PITCH_UP");
        assertTrue(host.spoken().toString(), host.awaitSpoken(text(R.string.st_pitch, 110)));
        assertTrue(host.spoken().toString(), host.awaitSpoken(text(R.string.rd_rate, 150)));

        assertEquals(110, Core.INSTANCE.int_("speech_pitch", 0));
        // The engine's parameters are read from TextToSpeech's private mParams bundle. The rate is
        // polled with await because it may reach the engine after its spoken confirmation is seen.
        Bundle engine = ReflectionHelpers.getField(host.tts, "mParams");
        assertTrue(await(() -> engine.getInt("rate") == 150));
        assertEquals(110, engine.getInt("pitch"));
    }

    @Test
    public void volumeGestureRaisesTheMediaVolumeAndSaysIt() {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // From volume 5, one step up gives 6. The maximum comes from the audio manager because the
        // spoken text includes it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Core.runNamed("READER_VOL_UP");
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertTrue(host.spoken().toString(), host.awaitSpoken(text(R.string.st_volume, 6, max)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // ---- notifications ----

    @Test
    public void aNotificationIsSpokenKeptInHistoryAndReadAgainFromIt() throws Exception {
        host.postNotification("com.example.chat", "New message", "Lunch?");
        String said = "com.example.chat, New message, Lunch?";
        assertTrue(host.spoken().toString(), await(() -> host.spoken().contains(said)));

        // EV_NOTIF_LIST answers the history as a JSON array string. A length of 1 shows the post
        // was kept exactly once.
        JSONArray history = new JSONArray(Core.INSTANCE.call(Core.EV_NOTIF_LIST, 0L, 0, null));
        assertEquals(1, history.length());
        assertEquals("New message", history.getJSONObject(0).getString("title"));

        // The notification-history action: the list opens, a pick reads it aloud.
        Core.runNamed("NOTIF_HISTORY");
        ReaderHost.idle();
        // The latest dialog is the list that NOTIF_HISTORY opened. Its first entry starts with the
        // same text that was spoken.
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(list.getItems()[0].toString().startsWith(said));
        list.clickOnItem(0);
        // count matches whole utterances with equals, so two means the pick read the notification
        // once more.
        assertTrue(host.spoken().toString(), await(() -> count(said) == 2));

        // The notifications page's switches: off, nothing is read; on, the lock screen reads only
        // with "Also when the screen is locked". Each one is still kept.
        Core.INSTANCE.setFlag("notifications", false);
        host.postNotification("com.example.chat", "Muted", "");
        // kept reopens the history on every poll, so a count of 2 shows the muted notification was
        // stored although it was not spoken.
        assertTrue(await(() -> kept() == 2));
        Core.INSTANCE.setFlag("notifications", true);
        Core.INSTANCE.setFlag("notif_locked", false);
        // The keyguard is set locked and SCREEN_OFF is broadcast. idle then runs what the
        // broadcast queued on the main looper before the next post arrives.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ReaderHost.idle();
        host.postNotification("com.example.chat", "Locked", "");
        assertTrue(await(() -> kept() == 3));
        Core.INSTANCE.setFlag("notif_locked", true);
        host.postNotification("com.example.chat", "Shown", "");
        assertTrue(host.spoken().toString(), host.awaitSpoken("Shown"));
        // Every utterance is scanned, so neither the muted nor the locked notification may appear
        // even as part of a longer text.
        assertFalse(host.spoken().toString(), host.spoken().stream().anyMatch(t -> t.contains("Muted") || t.contains("Locked")));
    }

    /** How many notifications the history the user opens lists. */
    private static int kept() {
        // Opens the history and dismisses it at once, so no dialog stays open between polls, then
        // counts the items it listed.
        Core.runNamed("NOTIF_HISTORY");
        ReaderHost.idle();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        list.dismiss();
        return shadowOf(list).getItems().length;
    }

    @Test
    public void theTitleAndAppReadingModesReadOnlyTheTitleOrTheAppsName() {
        Core.INSTANCE.set("notif_read", "title");
        host.postNotification("com.example.chat", "New message", "Lunch?");
        assertTrue(host.spoken().toString(), await(() -> host.spoken().contains("New message")));
        // The per-app map puts com.example.chat in the app mode, so the second post is read as the
        // package name only. Neither its title nor the earlier body may appear in any utterance.
        Core.INSTANCE.set("notif_apps", "{\"com.example.chat\":\"app\"}");
        host.postNotification("com.example.chat", "Second", "Dinner?");
        assertTrue(host.spoken().toString(), await(() -> host.spoken().contains("com.example.chat")));
        assertFalse(host.spoken().toString(), host.spoken().stream().anyMatch(s -> s.contains("Lunch?") || s.contains("Second")));
    }

    // ---- screen summary, spelling ----

    @Test
    public void screenSummaryWithoutAKeyNeverReadsAPasswordField() {
        Core.INSTANCE.setFlag("ai_screen_summary", true);
        // A single visible password node is the whole active window. With nothing else to read,
        // the summary answers with the empty message, and the field's text must not be spoken.
        AccessibilityNodeInfo password = AccessibilityNodeInfo.obtain();
        password.setText("hunter2");
        password.setPassword(true);
        password.setVisibleToUser(true);
        shadowOf(host.service).setRootInActiveWindow(password);
        Core.runNamed("READER_SCREEN_SUMMARY");
        assertTrue(host.spoken().toString(), host.awaitSpoken(text(R.string.ai_sum_empty)));
        assertFalse(host.spoken().toString().contains("hunter2"));

        // With the feature flag off, the same action answers with the off message instead.
        Core.INSTANCE.setFlag("ai_screen_summary", false);
        Core.runNamed("READER_SCREEN_SUMMARY");
        assertTrue(host.spoken().toString(), host.awaitSpoken(text(R.string.ai_sum_off)));
    }

    @Test
    public void spellItemSpellsTheFocusedText() {
        // The text "Hi 5" is spelt character by character: the capital is announced, the space is
        // named, and the digit is said as a word.
        AccessibilityNodeInfo item = AccessibilityNodeInfo.obtain();
        item.setText("Hi 5");
        item.setAccessibilityFocused(true);
        accessibilityFocusIs(item);
        Core.runNamed("ITEM_SPELL");
        assertTrue(host.spoken().toString(), host.awaitSpoken("capital H, i, space, five"));
    }

    // ---- Android's part ----
    /**
     * Android's accessibility connection answers the service's findFocus with the node, as the
     * system does for the node that holds accessibility focus.
     */
    private void accessibilityFocusIs(AccessibilityNodeInfo node) {
        // The proxy answers only findFocus, passing the node to the callback in args[4] with the
        // interaction id from args[3]. Every other call returns a zero of its primitive return
        // type, or null for object types. A null returned for a primitive return type would make
        // the proxy throw when the value is unboxed.
        Object connection = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAccessibilityServiceConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("findFocus")) {
                        ((IAccessibilityInteractionConnectionCallback) args[4])
                                .setFindAccessibilityNodeInfoResult(node, (Integer) args[3]);
                        return new String[0];
                    }
                    Class<?> r = method.getReturnType();
                    return r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : r == long.class ? 0L
                            : r == float.class ? 0f : null;
                });
        AccessibilityInteractionClient.addConnection(CONNECTION, (IAccessibilityServiceConnection) connection, false);
        // The service's connection id is set to CONNECTION, so its findFocus goes through
        // AccessibilityInteractionClient to this proxy.
        ReflectionHelpers.setField(host.service, "mConnectionId", CONNECTION);
    }

    /**
     * Counts only utterances equal to the whole text, not those that merely contain it.
     */
    private long count(String text) {
        return host.spoken().stream().filter(text::equals).count();
    }
}
