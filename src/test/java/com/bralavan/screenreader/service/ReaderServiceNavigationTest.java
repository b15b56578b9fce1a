/*
 * Each test builds nodes with node(). Every action the service performs on them is recorded into
 * performed, htmlMoves and selections, and accessibility focus is mirrored into a11yFocus. The
 * tests then feed events or gestures to the connected service and wait with await, settle, walked
 * or drained before asserting. setUp registers a proxy connection that answers lookups by id from
 * byId, or a window's root from roots, so the service can fetch again what it was handed. A node
 * must be in byId before an event names it, and openWindow, focus and show return only once the
 * service can find the node by its id.
 */
package com.bralavan.screenreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.bralavan.screenreader.service.ReaderHost.await;
import static com.bralavan.screenreader.service.ReaderHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.accessibilityservice.TouchInteractionController;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;
import android.view.ViewConfiguration;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.view.accessibility.IAccessibilityInteractionConnectionCallback;
import android.widget.EditText;

import app.reader.FocusNav;
import app.reader.LabeledAction;
import app.reader.SoundBank;
import app.reader.TouchBridge;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import java.lang.reflect.Proxy;
import java.text.DateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Reading and moving through the screen with the reader as the app joins it: the service connects,
 * Android's accessibility events and gestures go through the frame pump and the core, the actions
 * assigned on the settings screen run from gestures or its "Test this action", and the core's
 * effects (FOCUS, SPEAK, CLICK, LONG_CLICK, SCROLL, WEB_NAV, EARCON, ASK) act on the nodes it was
 * handed. Where a test checks the service's side of one effect, it hands the effect through
 * Core.onEffect. Robolectric has no accessibility framework behind the nodes, so this host plays
 * Android's part: nodes carry a view id and window id as the system's do (view ids are new in
 * each test, as the core keeps what it was told), the active window's root holds them, and a node
 * that takes accessibility focus reports it with a focus event.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderServiceNavigationTest {

    /**
     * Id of the window every node() is placed in. The keyboard test adds a second window as WINDOW
     * + 1.
     */
    private static final int WINDOW = 7;
    /**
     * Indexes into the sound bank's loadedIds and loaded arrays. played and soundPlayed use them
     * to check whether that event's earcon sounded.
     */
    private static final int EV_READER_ON = 32;
    private static final int EV_CHARGER_ON = 29;
    private static final int EV_FOCUS = 0;
    private static final int EV_ACTIVATE = 2;
    private static final int EV_SCROLL = 4;
    private static final int EV_EDGE = 5;
    private static final int EV_ERROR = 7;
    private static final int EV_POPUP = 58;
    private static final int EV_APP_CHANGE = 94;

    private ReaderHost host;
    /**
     * Action ids the service performed, keyed by node text. Two nodes with the same text share one
     * list.
     */
    private final Map<String, List<Integer>> performed = new ConcurrentHashMap<>();
    /**
     * Web-element moves keyed by node text, such as "next HEADING" or "previous LINK", built from
     * the action's element-string argument.
     */
    private final Map<String, List<String>> htmlMoves = new ConcurrentHashMap<>();
    /**
     * Each ACTION_SET_SELECTION as "start-end", in the order the service sent them.
     */
    private final List<String> selections = new CopyOnWriteArrayList<>();
    /**
     * Text of the node holding accessibility focus. focus() sets it directly, and the action
     * listener sets it when the service asks a node to take focus.
     */
    private final AtomicReference<String> a11yFocus = new AtomicReference<>();
    private static final int CONNECTION = 4712;
    /**
     * Static, so view ids keep rising across tests in one JVM. node() also uses the view id as the
     * top of the node's bounds, so each new node lies lower than the last.
     */
    private static int nextViewId = 100;
    /**
     * Source id to node; the proxy connection answers lookups by id from it.
     */
    private final Map<Long, AccessibilityNodeInfo> byId = new ConcurrentHashMap<>();
    /**
     * Node to source id; addChildren uses it to fill child id lists, and the keyboard test uses it
     * to move nodes to another window.
     */
    private final Map<AccessibilityNodeInfo, Long> sourceIds = new ConcurrentHashMap<>();
    /**
     * Window id to root node, for ROOT_NODE_ID lookups. Only window() fills it.
     */
    private final Map<Integer, AccessibilityNodeInfo> roots = new ConcurrentHashMap<>();
    private MainActivity settings;

    @Before
    public void setUp() {
        // FocusNav keeps its selection in static fields, so an action picked on an item in an
        // earlier test is cleared before connecting.
        FocusNav.lastNode = null;
        FocusNav.index = -1;
        // Other tests turn sounds off and set key echo. Both are reset so each test starts with
        // earcons on and no key echo.
        Core.INSTANCE.setFlag("sounds_on", true);
        Core.INSTANCE.set("key_echo", "");
        host = ReaderHost.connect();
        // The window the test's nodes live in is on screen, as Android lists it in getWindows().
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        // setId is not public API, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(window, "setId", ClassParameter.from(int.class, WINDOW));
        shadowOf(host.service).setWindows(List.of(window));
        AccessibilityInteractionClient.addConnection(CONNECTION, (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IAccessibilityServiceConnection.class}, (proxy, method, args) -> {
                    // Every other connection call returns null.
                    if (!method.getName().equals("findAccessibilityNodeInfoByAccessibilityId")) return null;
                    // A fresh copy each time, as Android sends one over: the client seals what it gets.
                    long asked = (Long) args[1];
                    // args[0] is the window id used for root lookups, and args[1] is the node id.
                    // An id that is in neither map answers null.
                    AccessibilityNodeInfo n = asked == AccessibilityNodeInfo.ROOT_NODE_ID ? roots.get((Integer) args[0]) : byId.get(asked);
                    AccessibilityNodeInfo copy = n == null ? null : AccessibilityNodeInfo.obtain(n);
                    if (copy != null) copy.setSealed(false);
                    ((IAccessibilityInteractionConnectionCallback) args[3])
                            .setFindAccessibilityNodeInfoResult(copy, (Integer) args[2]);
                    return new String[0];
                }), false);
    }

    @After
    public void tearDown() {
        AccessibilityInteractionClient.removeConnection(CONNECTION);
        host.disconnect();
    }

    @Test
    public void connectingPublishesTheServiceJoinsTheCoreAndPlaysReaderOn() {
        // Connecting both publishes the service as the instance and makes it the core's effects
        // target.
        assertSame(host.service, ReaderService.instance);
        assertSame(host.service, Core.INSTANCE.getEffects());
        assertTrue("reader_on earcon", soundPlayed(EV_READER_ON));
        Core.speak("core joined", false, false);
        assertTrue(host.spoken().toString(), host.awaitSpoken("core joined"));
    }

    @Test
    public void accessibilityFocusOnAViewIsSpoken() {
        AccessibilityNodeInfo send = node("Send", true);
        // attach has empty text, so its content description is what must be spoken.
        AccessibilityNodeInfo attach = node("", true);
        attach.setContentDescription("Attach file");
        focus(send);
        assertTrue(host.spoken().toString(), await(() -> host.spoken().contains("Send")));
        focus(attach);
        assertTrue(host.spoken().toString(), await(() -> host.spoken().contains("Attach file")));
    }

    @Test
    public void anExploredItemIsSpokenAndTakesFocus() {
        AccessibilityNodeInfo search = node("Search", true);
        // One hover-enter is expected to make the service speak the node and also ask it to take
        // accessibility focus, which the listener records in a11yFocus.
        host.service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, search));
        assertTrue(host.spoken().toString(), await(() -> host.spoken().contains("Search")));
        assertTrue("the explored item takes accessibility focus", await(() -> "Search".equals(a11yFocus.get())));
    }

    @Test
    public void focusBringsAnItemOnScreenOnlyWhenItIsOff() {
        AccessibilityNodeInfo below = node("Older", true);
        // The bounds run from y -90 to -50, above the screen's top, so this node is off screen.
        // shown keeps node()'s default bounds, which are on screen.
        below.setBoundsInScreen(new Rect(0, -90, 200, -50));
        AccessibilityNodeInfo shown = node("Newer", true);
        show(below);
        show(shown);
        Core.onEffect(Core.FOCUS, id(below), 0, 0, null);
        assertTrue(await(() -> host.spoken().contains("Older")));
        // For the off-screen node, ACTION_SHOW_ON_SCREEN must come before the focus action; the
        // on-screen node gets only the focus action.
        assertEquals(List.of(AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId(), AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS),
                actions("Older").subList(0, 2));
        Core.onEffect(Core.FOCUS, id(shown), 0, 0, null);
        assertTrue(await(() -> "Newer".equals(a11yFocus.get())));
        assertEquals(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, (int) actions("Newer").get(0));
        assertFalse(actions("Newer").contains(AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId()));
    }

    @Test
    public void aGestureAssignedOnTheGesturesPageRunsItsActionsWhoseConditionsHold() throws Exception {
        // Three actions: one runs only when the screen is locked, one only when it is not, and one
        // has a delay of 100. The keyguard is not set locked in this test, so "Unlocked" and then
        // "Later" are expected and "Locked" never.
        settings().saveGestureActions("2f_tap", new JSONArray("[{\"type\":\"SPEAK_TEXT\",\"param\":\"Locked\","
                + "\"conds\":[{\"type\":\"SCREEN_LOCKED\"}],\"logic\":\"AND\"},"
                + "{\"type\":\"SPEAK_TEXT\",\"param\":\"Unlocked\",\"conds\":[{\"type\":\"SCREEN_LOCKED\",\"not\":true}],"
                + "\"logic\":\"AND\"},{\"type\":\"SPEAK_TEXT\",\"param\":\"Later\",\"delay\":100}]"));
        host.service.onGesture(AccessibilityService.GESTURE_2_FINGER_SINGLE_TAP);
        assertTrue(host.spoken().toString(), host.awaitSpoken("Later"));
        List<String> said = host.spoken();
        // The sublist from "Unlocked" to the end must be exactly these two, so nothing else was
        // said between them or after.
        assertEquals(List.of("Unlocked", "Later"), said.subList(said.indexOf("Unlocked"), said.size()));
        assertFalse(said.contains("Locked"));
    }

    @Test
    public void aSwipeAssignedToNextItemMovesFocusThroughTheWindowAndSaysEachItem() throws Exception {
        AccessibilityNodeInfo inbox = node("Inbox", true);
        AccessibilityNodeInfo sent = node("Sent", true);
        openWindow("Mail", inbox, sent);
        assertTrue("the new window's title", host.awaitSpoken("Mail"));
        settings().saveGestureActions("swipe_right", new JSONArray("[{\"type\":\"READER_NEXT\"}]"));
        settings().saveGestureActions("swipe_left", new JSONArray("[{\"type\":\"READER_PREV\"}]"));
        for (String expected : new String[] {"Inbox", "Sent", "Inbox"}) {
            // The expected order is Inbox, Sent, Inbox. A right swipe is used while focus is
            // elsewhere or on Inbox, and a left swipe once Sent holds focus, so the third step
            // comes back to Inbox.
            host.service.onGesture(expected.equals("Inbox") && "Sent".equals(a11yFocus.get())
                    ? AccessibilityService.GESTURE_SWIPE_LEFT : AccessibilityService.GESTURE_SWIPE_RIGHT);
            assertTrue(host.spoken().toString(), await(() -> expected.equals(a11yFocus.get()) && last(host.spoken()).equals(expected)));
            settle();
        }
        // Inbox is reached twice, so a count of 2 shows each move spoke it once and nothing
        // repeated it.
        assertEquals("each item is said once a move", 2, host.spoken().stream().filter("Inbox"::equals).count());
    }

    @Test
    public void granularityNavigationMovesByTheWebElementType() {
        AccessibilityNodeInfo page = node("Article", true);
        focus(page);
        // The core's answers to "next heading" and "previous link" (WEB_NAV mode = element type).
        Core.onEffect(Core.WEB_NAV, id(page), 1, 0, null);
        Core.onEffect(Core.WEB_NAV, id(page), -1, 1, null);
        assertTrue(await(() -> moves("Article").size() == 2));
        assertEquals(List.of("next HEADING", "previous LINK"), moves("Article"));
    }

    @Test
    public void aSwipeOfTheOwnGestureEngineRunsTheSwipesActions() throws Exception {
        settings().saveGestureActions("swipe_right", new JSONArray("[{\"type\":\"SPEAK_TEXT\",\"param\":\"Own swipe\"}]"));
        TouchInteractionController controller = ownEngine();
        // Android hands the controller's callback one finger moving right.
        long t = SystemClock.uptimeMillis();
        // Four points 30 ms apart cover 300 px right and 12 px down, a quick, nearly horizontal
        // stroke from DOWN through MOVE to UP.
        float[][] path = {{100, 500}, {200, 505}, {300, 510}, {400, 512}};
        for (int i = 0; i < path.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch(controller, t, t + 30L * i, action, path[i][0], path[i][1]);
        }
        assertTrue(host.spoken().toString(), host.awaitSpoken("Own swipe"));
    }

    @Test
    public void aDoubleTapHeldOnTheOwnEngineActsWhileTheRestingFingerTrembles() {
        AtomicInteger deletes = new AtomicInteger();
        // pickItemAction ties the Delete action to the node, so the held double tap's activate
        // runs it and the count rises.
        pickItemAction(node("Mail", true), "Delete", deletes);
        TouchInteractionController controller = ownEngine();
        long t = SystemClock.uptimeMillis();
        // A 50 ms tap, a lift, and the finger back down 50 ms later. It then drifts 1 px after 16
        // ms while still down, and the hold must still be recognised.
        touch(controller, t, t, MotionEvent.ACTION_DOWN, 100, 500);
        touch(controller, t, t + 50, MotionEvent.ACTION_UP, 100, 500);
        touch(controller, t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 500);
        touch(controller, t + 100, t + 116, MotionEvent.ACTION_MOVE, 101, 500);
        // The hold is recognised with the finger still down.
        assertTrue(await(() -> deletes.get() == 1));
    }

    /** The user turns on the own gesture engine: the service registers with Android's touch controller. */
    private TouchInteractionController ownEngine() {
        // The flag is on only while refreshGestureMode reads it, then set back to false so the
        // setting does not carry into other tests. The controller taken stays on the tracker.
        Core.INSTANCE.setFlag("own_gestures", true);
        host.service.refreshGestureMode();
        Core.INSTANCE.setFlag("own_gestures", false);
        TouchInteractionController controller = host.service.tracker.controller;
        // TouchBridge.lastError is the failure message, so a failed registration shows its reason.
        assertTrue(TouchBridge.lastError, controller != null);
        return controller;
    }

    /** Android hands the controller's callback one finger's motion event. */
    private static void touch(TouchInteractionController controller, long down, long at, int action, float x, float y) {
        // onMotionEvent is not public, so it is called through reflection. The event has one
        // pointer and no meta state.
        ReflectionHelpers.callInstanceMethod(controller, "onMotionEvent", ClassParameter.from(MotionEvent.class,
                MotionEvent.obtain(down, at, action, x, y, 0)));
    }

    @Test
    public void theFocusedItemIsActivatedLongPressedAndItsListScrolledFromTheirActions() {
        AccessibilityNodeInfo list = node("Messages", true);
        list.setScrollable(true);
        AccessibilityNodeInfo button = node("Archive", true);
        // The button is the list's child, so the scroll actions must land on the list even though
        // the button holds focus.
        addChildren(list, button);
        openWindow("", list);
        focus(button);
        runAction("READER_ACTIVATE");
        assertTrue(await(() -> actions("Archive").contains(AccessibilityNodeInfo.ACTION_CLICK)));
        runAction("READER_LONG_PRESS");
        assertTrue(await(() -> actions("Archive").contains(AccessibilityNodeInfo.ACTION_LONG_CLICK)));
        runAction("READER_SCROLL_FORWARD");
        assertTrue(await(() -> actions("Messages").contains(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)));
        runAction("READER_SCROLL_BACKWARD");
        assertTrue(await(() -> actions("Messages").contains(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)));
    }

    @Test
    public void copySpeakAndStopActionsWorkOnWhatIsFocusedAndSaid() {
        AccessibilityNodeInfo meeting = node("Meeting at noon", true);
        openWindow("", meeting);
        focus(meeting);
        runAction("READER_COPY_FOCUSED");
        ClipboardManager clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertTrue(await(() -> clip.hasPrimaryClip()
                && "Meeting at noon".contentEquals(clip.getPrimaryClip().getItemAt(0).getText())));
        // runTestAction takes the action as JSON; SPEAK_TEXT's text goes in param.
        settings().runTestAction(new JSONObject(Map.of("type", "SPEAK_TEXT", "param", "Hello there")), false);
        assertTrue(host.spoken().toString(), host.awaitSpoken("Hello there"));
        // Stopping drops what is queued: every utterance of an older generation is cancelled.
        int generation = host.service.getSpeech().generation;
        runAction("READER_STOP_SPEECH");
        assertTrue(await(() -> host.service.getSpeech().generation > generation));
    }

    @Test
    public void theMenusSearchAndLabelAskTheUserAndActOnTheAnswer() {
        AccessibilityNodeInfo inbox = node("Inbox", true);
        AccessibilityNodeInfo icon = node("", true);
        // The icon has no text and is named only by its content description.
        icon.setContentDescription("img_41");
        openWindow("", inbox, icon);
        focus(icon);
        // The local menu offers the item's actions; "Label" asks for the label, which then names it.
        runAction("READER_LOCAL_MENU");
        // dialog waits for the showing dialog with the local menu's title. The Label entry is
        // found by its text, not by a fixed position.
        ShadowAlertDialog menu = shadowOf(dialog(text(R.string.mn_local)));
        List<CharSequence> entries = List.of(menu.getItems());
        menu.clickOnItem(entries.indexOf(text(R.string.a_rd_label)));
        answerPrompt(text(R.string.lb_dialog), "Compose");
        // Focus goes to inbox first, so focusing icon again is a new focus event and is spoken
        // afresh under its label.
        focus(inbox);
        focus(icon);
        assertEquals("Compose", last(host.spoken()));
        // A new label takes the old one's place, also for moves through the same walk.
        runAction("READER_LABEL");
        answerPrompt(text(R.string.lb_dialog), "Write");
        focus(inbox);
        runAction("READER_NEXT");
        assertTrue(host.spoken().toString(), await(() -> last(host.spoken()).equals("Write")));
        // The search prompt: focus moves to the next item holding the query.
        runAction("READER_SEARCH");
        // The query "inb" differs in case from "Inbox", yet focus must land there.
        answerPrompt(text(R.string.mn_search), "inb");
        assertTrue(host.spoken().toString(), await(() -> "Inbox".equals(a11yFocus.get()) && last(host.spoken()).equals("Inbox")));
    }

    @Test
    public void typedTextIsSpokenAndTheEditActionsSelectAndCopyIt() {
        AccessibilityNodeInfo field = node("Hell", true);
        field.setEditable(true);
        focus(field);
        // "Hell" becomes "Hello": from index 4, none removed and one added, so the echoed text is
        // the added "o".
        host.service.onAccessibilityEvent(textChanged(field, "Hell", "Hello", 4, 0, 1));
        assertTrue(host.spoken().toString(), await(() -> last(host.spoken()).equals("o")));
        runAction("EDIT_SELECT_ALL");
        // Select all on the five-character text "Hello" sends the selection 0-5.
        assertTrue(await(() -> selections.contains("0-5")));
        // Android reports the selection; focus leaves the field and comes back before the copy.
        AccessibilityEvent selected = event(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED, field);
        selected.getText().add("Hello");
        selected.setFromIndex(0);
        selected.setToIndex(5);
        host.service.onAccessibilityEvent(selected);
        focus(node("Send", true));
        focus(field);
        runAction("EDIT_COPY");
        assertTrue(await(() -> actions("Hell").contains(AccessibilityNodeInfo.ACTION_COPY)));
        assertEquals("the copy keeps the selection", "0-5", last(selections));
        // "Hello" becomes "ello": one removed at 0 and none added, so the removed "H" is spoken.
        host.service.onAccessibilityEvent(textChanged(field, "Hello", "ello", 0, 1, 0));
        assertTrue(host.spoken().toString(), await(() -> last(host.spoken()).equals("H")));
        // Emptied, the field's events carry its hint: the edit actions then have no text.
        host.service.onAccessibilityEvent(textChanged(field, "ello", "Email address", 0, 4, 0));
        assertTrue(host.spoken().toString(), await(() -> last(host.spoken()).equals("ello")));
        runAction("EDIT_SELECT_ALL");
        assertTrue(selections.toString(), await(() -> last(selections).equals("0-0")));
        AccessibilityEvent empty = event(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED, field);
        empty.getText().add("Email address");
        empty.setFromIndex(0);
        empty.setToIndex(0);
        empty.setItemCount(0);
        host.service.onAccessibilityEvent(empty);
        settle();
        // The walker is drained so it has handled this event before the count is taken. The next
        // select all is then compared on a selection made after it.
        drained(host.service.getWalkerHandler());
        int count = selections.size();
        runAction("EDIT_SELECT_ALL");
        assertTrue(await(() -> selections.size() > count));
        assertEquals("0-0", last(selections));
    }

    @Test
    public void anAppsProfileSetsTheRateAndTheGesturesWhileItIsInFront() throws Exception {
        settings().saveGestureActions("swipe_up", new JSONArray("[{\"type\":\"SPEAK_TEXT\",\"param\":\"General\"}]"));
        // EV_PROFILE_SET takes the package, a newline, and then the profile's JSON with its
        // settings and gestures.
        Core.INSTANCE.call(Core.EV_PROFILE_SET, 0L, 0, "com.example.maps\n{\"settings\":{\"speech_rate\":\"250\"},"
                + "\"gestures\":{\"swipe_up\":[{\"type\":\"SPEAK_TEXT\",\"param\":\"Maps\"}]}}");
        appInFront("com.example.maps");
        Bundle engine = ReflectionHelpers.getField(host.tts, "mParams");
        assertTrue(await(() -> engine.getInt("rate") == 250));
        host.service.onGesture(AccessibilityService.GESTURE_SWIPE_UP);
        assertTrue(host.spoken().toString(), host.awaitSpoken("Maps"));
        appInFront("com.example.notes");
        // With another app in front, the rate returns to the core's general speech_rate, or 100
        // where it is unset.
        assertTrue(await(() -> engine.getInt("rate") == Core.INSTANCE.int_("speech_rate", 100)));
        host.service.onGesture(AccessibilityService.GESTURE_SWIPE_UP);
        assertTrue(host.spoken().toString(), host.awaitSpoken("General"));
    }

    @Test
    public void anActionPickedOnAnItemRunsOnActivateOnlyWhileThatItemKeepsFocus() {
        AccessibilityNodeInfo mail = node("Mail", true);
        AccessibilityNodeInfo draft = node("Draft", true);
        AtomicInteger deletes = new AtomicInteger();
        focus(mail);
        // The click on mail, the node the action was picked on, runs Delete in place of the click,
        // so no ACTION_CLICK reaches it.
        pickItemAction(mail, "Delete", deletes);
        Core.onEffect(Core.CLICK, id(mail), 0, 0, null);
        assertTrue(await(() -> deletes.get() == 1));
        assertFalse("the picked action runs instead of a click", actions("Mail").contains(AccessibilityNodeInfo.ACTION_CLICK));

        // The action is picked on mail again, but focus moves to draft first. The click on draft
        // is then a plain ACTION_CLICK, and deletes stays at 1.
        pickItemAction(mail, "Delete", deletes);
        focus(draft);
        Core.onEffect(Core.CLICK, id(draft), 0, 0, null);
        assertTrue(await(() -> actions("Draft").contains(AccessibilityNodeInfo.ACTION_CLICK)));
        assertEquals("the action picked on Mail does not run on Draft", 1, deletes.get());
    }

    @Test
    public void aRefusedActivateOrLongPressTapsTheItemsCentre() {
        // With accepts set to false, every action on this node reports failure, so activate and
        // long press must fall back to taps.
        AccessibilityNodeInfo tile = node("Photo", false);
        // The bounds 20..120 by 200..300 have their centre at (70, 250). Each tap's path must
        // reduce to that point, so computeBounds gives the empty rectangle there.
        tile.setBoundsInScreen(new Rect(20, 200, 120, 300));
        show(tile);
        shadowOf(host.service).setCanDispatchGestures(true);
        Core.onEffect(Core.CLICK, id(tile), 0, 0, null);
        assertTrue(await(() -> shadowOf(host.service).getGesturesDispatched().size() == 1));
        Core.onEffect(Core.LONG_CLICK, id(tile), 0, 0, null);
        assertTrue(await(() -> shadowOf(host.service).getGesturesDispatched().size() == 2));
        List<ShadowAccessibilityService.GestureDispatch> taps = shadowOf(host.service).getGesturesDispatched();
        for (ShadowAccessibilityService.GestureDispatch tap : taps) {
            RectF at = new RectF();
            tap.description().getStroke(0).getPath().computeBounds(at, true);
            assertEquals(new RectF(70, 250, 70, 250), at);
        }
        // Both taps are at the same point, so only their durations, compared with the long-press
        // timeout, tell the click from the long press.
        assertTrue("a long press holds past the long-press timeout",
                taps.get(1).description().getStroke(0).getDuration() > ViewConfiguration.getLongPressTimeout());
        assertTrue(taps.get(0).description().getStroke(0).getDuration() < ViewConfiguration.getLongPressTimeout());
    }

    @Test
    public void aListThatRefusesScrollForwardOrBackIsScrolledDownOrUp() {
        // Feed refuses every action, so each scroll tries two: forward then down, and backward
        // then up. That makes four in all, followed by the error earcon.
        AccessibilityNodeInfo list = node("Feed", false);
        show(list);
        Core.onEffect(Core.SCROLL, id(list), 1, 0, null);
        assertTrue(await(() -> actions("Feed").size() == 2));
        Core.onEffect(Core.SCROLL, id(list), -1, 0, null);
        assertTrue(await(() -> actions("Feed").size() == 4));
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityAction.ACTION_SCROLL_DOWN.getId(),
                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, AccessibilityAction.ACTION_SCROLL_UP.getId()), actions("Feed"));
        assertTrue("both refused: the error earcon", soundPlayed(EV_ERROR));
    }

    @Test
    public void earconsFollowEventsUntilTheSoundsAreToggledOff() {
        // Waits until the sound thread has loaded the bank, so played can find the earcons' ids.
        soundsLoaded();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue("charger_on earcon", soundPlayed(EV_CHARGER_ON));
        focus(node("Heard", true));
        assertTrue("focus earcon", soundPlayed(EV_FOCUS));

        runAction("READER_TOGGLE_SOUNDS");
        assertTrue(await(() -> !Core.INSTANCE.flag("sounds_on")));
        ReaderHost.idle();
        soundsLoaded();
        // played checks once without waiting; soundPlayed would poll for up to 5 s when the answer
        // expected is false.
        assertFalse("the bank loads again from the settings", played(EV_FOCUS));
        focus(node("Quiet", true));
        soundsLoaded();
        assertFalse("sounds off: no focus earcon", played(EV_FOCUS));
    }

    @Test
    public void nextAndPreviousWindowMoveToTheFirstItemOfTheWindowBeside() {
        AccessibilityNodeInfo inbox = node("Inbox", true);
        openWindow("", inbox);
        runAction("READER_WINDOW_NEXT");
        // With only one window listed, the next-window action is expected to give the edge earcon.
        assertTrue("one window: the edge earcon", soundPlayed(EV_EDGE));
        // A keyboard window opens below the app's.
        AccessibilityNodeInfo keyboard = node("", true);
        AccessibilityNodeInfo key = node("Key A", true);
        addChildren(keyboard, key);
        // Both keyboard nodes are moved to window WINDOW + 1 by resetting their source ids.
        for (AccessibilityNodeInfo n : List.of(keyboard, key)) {
            ReflectionHelpers.callInstanceMethod(n, "setSourceNodeId", ClassParameter.from(long.class, sourceIds.get(n)),
                    ClassParameter.from(int.class, WINDOW + 1));
        }
        // The active window keeps the root the service already has. The keyboard's root is served
        // through roots under WINDOW + 1.
        shadowOf(host.service).setWindows(List.of(window(WINDOW, host.service.getRootInActiveWindow()), window(WINDOW + 1, keyboard)));
        host.service.onAccessibilityEvent(new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        // The walker is drained so the windows change has been handled before the next-window
        // move.
        drained(host.service.getWalkerHandler());
        runAction("READER_WINDOW_NEXT");
        assertTrue(host.spoken().toString(), await(() -> "Key A".equals(a11yFocus.get()) && last(host.spoken()).equals("Key A")));
        runAction("READER_WINDOW_PREV");
        assertTrue(host.spoken().toString(), await(() -> "Inbox".equals(a11yFocus.get()) && last(host.spoken()).equals("Inbox")));
    }

    @Test
    public void aGesturesActionsRunInTheirOrderWithTheLaterOnesSpeechQueued() throws Exception {
        settings().saveGestureActions("2f_double_tap", new JSONArray("[{\"type\":\"SPEAK_TEXT\",\"param\":\"one\"},"
                + "{\"type\":\"SPEAK_TEXT\",\"param\":\"two\"}]"));
        host.service.onGesture(AccessibilityService.GESTURE_2_FINGER_DOUBLE_TAP);
        assertTrue(host.spoken().toString(), await(() -> host.spoken().containsAll(List.of("one", "two"))));
        // getQueueMode reports the mode of the last speak call, so QUEUE_ADD shows "two" was added
        // behind "one" and did not flush it.
        assertEquals("two is queued behind one", TextToSpeech.QUEUE_ADD, shadowOf(host.tts).getQueueMode());
        // An action the service runs comes before the one after it.
        settings().saveGestureActions("3f_tap", new JSONArray("[{\"type\":\"READER_TIME\"},"
                + "{\"type\":\"SPEAK_TEXT\",\"param\":\"after\"}]"));
        host.service.onGesture(AccessibilityService.GESTURE_3_FINGER_SINGLE_TAP);
        assertTrue(host.spoken().toString(), host.awaitSpoken("after"));
        String date = DateFormat.getDateInstance(DateFormat.FULL).format(new Date());
        List<String> said = host.spoken();
        // Finds the first utterance containing today's date. If none matches, "none" gives -1 from
        // indexOf and the check fails.
        int time = said.indexOf(said.stream().filter(t -> t.contains(date)).findFirst().orElse("none"));
        assertTrue(said.toString(), time >= 0 && time < said.indexOf("after"));
    }

    @Test
    public void afterAScrollTheListsNewRowsAndTheWholeWindowAreReachedInOrder() {
        AccessibilityNodeInfo list = node("Messages", true);
        list.setScrollable(true);
        AccessibilityNodeInfo hi = node("Hi", true);
        addChildren(list, hi);
        openWindow("", list, node("Compose", true));
        focus(hi);
        soundsLoaded();
        runAction("READER_SCROLL_FORWARD");
        assertTrue(await(() -> actions("Messages").contains(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)));
        long scrolled = SystemClock.uptimeMillis();
        // The result is not checked: the call only lets about a second of main-looper clock and
        // real time pass while the list is read again.
        await(() -> SystemClock.uptimeMillis() > scrolled + 1000); // the list is read again after the scroll
        assertFalse("a scroll the list took: no error earcon", played(EV_ERROR));
        assertTrue("scroll earcon", soundPlayed(EV_SCROLL));
        // The scrolled list shows 300 other rows: next goes on from the list, the last row is reached.
        AccessibilityNodeInfo[] rows = new AccessibilityNodeInfo[300];
        for (int i = 0; i < rows.length; i++) rows[i] = node("Row " + (i + 1), true);
        listChanged(list, rows);
        // Waits until the service has read the new subtree down to its last row before walking.
        assertTrue(await(() -> host.service.findNodeById(id(rows[299])) != null));
        walked();
        runAction("READER_NEXT");
        assertTrue(await(() -> "Row 1".equals(a11yFocus.get())));
        runAction("READER_LAST");
        assertTrue(await(() -> "Compose".equals(a11yFocus.get())));
        runAction("READER_PREV");
        assertTrue(await(() -> "Row 300".equals(a11yFocus.get())));
        // The list loses all its rows.
        listChanged(list);
        assertTrue(await(() -> host.service.findNodeById(id(list)).getChildCount() == 0));
        walked();
        runAction("READER_LAST");
        assertTrue(await(() -> "Compose".equals(a11yFocus.get())));
        runAction("READER_PREV");
        assertTrue(await(() -> "Messages".equals(a11yFocus.get())));
    }

    @Test
    public void theEditActionsActOnTheFocusedFieldsOwnText() {
        AccessibilityNodeInfo note = node("", true);
        note.setEditable(true);
        AccessibilityNodeInfo code = node("123456789", true);
        code.setEditable(true);
        focus(note);
        // The note gets the 18 characters "Buy milk and bread". Once focus moves to code, select
        // all must use code's own nine characters and give 0-9.
        host.service.onAccessibilityEvent(textChanged(note, "", "Buy milk and bread", 0, 0, 18));
        settle();
        focus(code);
        runAction("EDIT_SELECT_ALL");
        assertTrue(selections.toString(), await(() -> selections.contains("0-9")));
    }

    @Test
    public void keyEchoSaysWordsOnceEndedAndNothingWhenOff() {
        AccessibilityNodeInfo field = node("Hi", true);
        field.setEditable(true);
        focus(field);
        Core.INSTANCE.set("key_echo", "words");
        int before = host.spoken().size();
        // "y" becoming "yo" adds "o", and the space that follows ends the word. In words mode only
        // "yo" is spoken, once the word has ended.
        host.service.onAccessibilityEvent(textChanged(field, "Hi! y", "Hi! yo", 5, 0, 1));
        host.service.onAccessibilityEvent(textChanged(field, "Hi! yo", "Hi! yo ", 6, 0, 1));
        assertTrue(host.spoken().toString(), await(() -> last(host.spoken()).equals("yo")));
        Core.INSTANCE.set("key_echo", "off");
        // With echo off, the typed "x" adds nothing, so "yo" must be the only utterance since
        // before.
        host.service.onAccessibilityEvent(textChanged(field, "Hi! yo ", "Hi! yo x", 7, 0, 1));
        settle();
        assertEquals(List.of("yo"), host.spoken().subList(before, host.spoken().size()));
    }

    @Test
    public void withNoNotificationKeptTheHistoryAnswersWithTheErrorEarcon() {
        Core.INSTANCE.call(Core.EV_NOTIF_CLEAR, 0L, 0, null);
        runAction("NOTIF_HISTORY");
        assertTrue("error earcon", soundPlayed(EV_ERROR));
        // The empty history gives only the error earcon and no spoken failure message.
        assertFalse(host.spoken().toString(), host.spoken().contains(text(R.string.act_failed)));
    }

    @Test
    public void aToastAnAppChangeAndAnActivateComeAfterTheEarconOfTheirKind() {
        soundsLoaded();
        // A notification event carrying text, with no parcelable data, is expected to be spoken
        // and to play the popup earcon.
        AccessibilityEvent toast = new AccessibilityEvent(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        toast.setPackageName("com.example.mail");
        toast.getText().add("Draft saved");
        host.service.onAccessibilityEvent(toast);
        assertTrue(host.spoken().toString(), host.awaitSpoken("Draft saved"));
        assertTrue("popup earcon", soundPlayed(EV_POPUP));
        appInFront("com.example.notes");
        AccessibilityNodeInfo send = node("Send", true);
        openWindow("Drafts", send);
        assertTrue(host.spoken().toString(), host.awaitSpoken("Drafts"));
        assertTrue("app_change earcon", soundPlayed(EV_APP_CHANGE));
        focus(send);
        runAction("READER_ACTIVATE");
        assertTrue("activate earcon", soundPlayed(EV_ACTIVATE));
        // A finger moving over the item it already focused does not say it again.
        long said = host.spoken().stream().filter("Send"::equals).count();
        host.service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, send));
        host.service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, send));
        settle();
        assertEquals(said, host.spoken().stream().filter("Send"::equals).count());
    }

    // ---- Android's part ----

    /** A view's node as the system hands it: its own view id in window WINDOW, visible, on screen. */
    private AccessibilityNodeInfo node(String text, boolean accepts) {
        // Each node takes a new view id, which also sets its top edge and height of 40 in the
        // bounds.
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        int viewId = nextViewId++;
        ReflectionHelpers.callInstanceMethod(n, "setSourceNodeId",
                ClassParameter.from(long.class, (long) viewId), ClassParameter.from(int.class, WINDOW));
        // The key is read back from the node rather than computed, so it matches the id the
        // service asks the connection for.
        long sourceId = ReflectionHelpers.callInstanceMethod(n, "getSourceNodeId");
        byId.put(sourceId, n);
        sourceIds.put(n, sourceId);
        n.setText(text);
        n.setClassName("android.widget.Button");
        n.setVisibleToUser(true);
        n.setEnabled(true);
        n.setBoundsInScreen(new Rect(0, viewId, 200, viewId + 40));
        // Recorded actions are keyed by the text captured here, so a later setText on the node
        // does not move its list.
        String key = text;
        shadowOf(n).setOnPerformActionListener((action, args) -> {
            performed.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(action);
            if (action == AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT || action == AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT) {
                htmlMoves.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(
                        (action == AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT ? "next " : "previous ")
                                + args.getString(AccessibilityNodeInfo.ACTION_ARGUMENT_HTML_ELEMENT_STRING));
            }
            if (action == AccessibilityNodeInfo.ACTION_SET_SELECTION) {
                selections.add(args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT) + "-"
                        + args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT));
            }
            if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                // The node that already has accessibility focus refuses it and sends no event.
                if (key.equals(a11yFocus.getAndSet(key))) return false;
                // The focus event is posted to the main looper rather than sent inline. It reaches
                // the service after the action call returns, when await or idle runs the looper.
                new Handler(Looper.getMainLooper()).post(() -> host.service.onAccessibilityEvent(
                        event(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, n)));
            }
            // Every other result follows accepts, including the focus action on a node that did
            // not hold focus.
            return accepts;
        });
        return n;
    }

    /** The active window: its root (with the pane title) holds the items; Android reports the window. */
    private void openWindow(String title, AccessibilityNodeInfo... items) {
        // The root is itself a node with empty text, and its pane title is the window's title.
        AccessibilityNodeInfo root = node("", true);
        root.setPaneTitle(title);
        addChildren(root, items);
        // As the connection hands it over: sealed, with its connection (it seals the children it hands on).
        root.setConnectionId(CONNECTION);
        root.setSealed(true);
        shadowOf(host.service).setRootInActiveWindow(root);
        AccessibilityEvent e = event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, root);
        e.setPackageName("com.example.mail");
        host.service.onAccessibilityEvent(e);
        // Waits until the service can find the last item, then lets the title's speech finish.
        assertTrue(await(() -> host.service.findNodeById(id(items[items.length - 1])) != null));
        settle();
    }

    /**
     * Android's tree: the parent lists the children's ids, and the accessibility connection answers
     * a getChild with the child of that id. Robolectric keeps the children for getChildCount.
     */
    private void addChildren(AccessibilityNodeInfo parent, AccessibilityNodeInfo... children) {
        // A fresh node may have no child id list. android.util.LongArray is hidden API, so a new
        // one is made through reflection.
        Object ids = ReflectionHelpers.getField(parent, "mChildNodeIds");
        if (ids == null) ids = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.util.LongArray"));
        for (AccessibilityNodeInfo child : children) {
            shadowOf(parent).addChild(child);
            ReflectionHelpers.callInstanceMethod(ids, "add", ClassParameter.from(long.class, (long) sourceIds.get(child)));
        }
        // Written back because the list may have been newly created above.
        ReflectionHelpers.setField(parent, "mChildNodeIds", ids);
    }

    /** The list now holds these rows: Android reports the change of its subtree. */
    private void listChanged(AccessibilityNodeInfo list, AccessibilityNodeInfo... rows) {
        // Both Robolectric's child list and the node's id list are emptied, so the rows replace
        // the old children rather than join them. With no rows, the list ends empty.
        List<?> shown = ReflectionHelpers.getField(shadowOf(list), "children");
        shown.clear();
        ReflectionHelpers.setField(list, "mChildNodeIds", null);
        addChildren(list, rows);
        // The event's source is a sealed copy carrying the connection, as openWindow prepares its
        // root.
        AccessibilityNodeInfo source = AccessibilityNodeInfo.obtain(list);
        source.setConnectionId(CONNECTION);
        source.setSealed(true);
        AccessibilityEvent change = event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, source);
        change.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
        host.service.onAccessibilityEvent(change);
    }

    /** A window on screen with that id, as Android lists it; the connection hands out its root. */
    private AccessibilityWindowInfo window(int windowId, AccessibilityNodeInfo root) {
        AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
        ReflectionHelpers.callInstanceMethod(w, "setId", ClassParameter.from(int.class, windowId));
        ReflectionHelpers.callInstanceMethod(w, "setConnectionId", ClassParameter.from(int.class, CONNECTION));
        roots.put(windowId, root);
        return w;
    }

    /** Another app comes to the front: Android reports its window. */
    private void appInFront(String pkg) {
        // The event has no source node; only its package tells which app is in front.
        AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        host.service.onAccessibilityEvent(e);
    }

    private static AccessibilityEvent textChanged(AccessibilityNodeInfo field, String before, String after, int from,
                                                  int removed, int added) {
        AccessibilityEvent e = event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, field);
        e.setBeforeText(before);
        e.getText().add(after);
        e.setFromIndex(from);
        e.setRemovedCount(removed);
        e.setAddedCount(added);
        return e;
    }

    /** The settings screen, as the user opens it. */
    private MainActivity settings() {
        // Built once per test instance and reused, so saved gestures and test actions go through
        // the same screen.
        if (settings == null) settings = Robolectric.buildActivity(MainActivity.class).setup().get();
        return settings;
    }

    /** "Test this action" on the settings screen, for an action of the catalog without a setting. */
    private void runAction(String type) {
        settings().runTestAction(new JSONObject(Map.of("type", type)), false);
    }

    /** Types the answer into the reader's prompt with that title and confirms it. */
    private static void answerPrompt(String title, String answer) {
        AlertDialog prompt = dialog(title);
        // The prompt's view is a group whose first child is the input field.
        EditText input = (EditText) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0);
        input.setText(answer);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The reader's dialog with that title, once it shows. */
    private static AlertDialog dialog(String title) {
        assertTrue(title, await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The item-action selection ITEM_ACTION_NEXT leaves on a node (FocusNav.cycleActions); it is set
     * here because Robolectric's service cannot answer findFocus, which cycleActions starts from.
     */
    private static void pickItemAction(AccessibilityNodeInfo n, String label, AtomicInteger runs) {
        // The action counts each run and always returns true, since the count is at least 1 after
        // the increment.
        FocusNav.actions = List.of(new LabeledAction(label, () -> runs.incrementAndGet() > 0));
        FocusNav.index = 0;
        FocusNav.lastNode = n;
    }

    private static AccessibilityEvent event(int type, AccessibilityNodeInfo source) {
        AccessibilityEvent e = new AccessibilityEvent(type);
        // The class name is copied from the node, and the source and window id are set through the
        // record's shadow.
        e.setClassName(source.getClassName());
        ShadowAccessibilityRecord record = Shadow.extract(e);
        record.setSourceNode(source);
        record.setWindowId(WINDOW);
        return e;
    }

    /**
     * The user puts accessibility focus on the node: Android sends the focus event. Returns once the
     * reader has said what it says for it.
     */
    private void focus(AccessibilityNodeInfo n) {
        // a11yFocus is set before the event, so a later focus request on this node is refused the
        // way it is for the node already holding focus.
        a11yFocus.set(n.getText().toString());
        host.service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, n));
        assertTrue(await(() -> host.service.findNodeById(id(n)) != null));
        settle();
    }

    /** The node appears on screen: Android reports the content change, and the service reads it. */
    private void show(AccessibilityNodeInfo n) {
        host.service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, n));
        assertTrue(await(() -> host.service.findNodeById(id(n)) != null));
    }

    /** The core's id of a node: window id in the high half, node hash in the low half. */
    private static long id(AccessibilityNodeInfo n) {
        // Example: window 7 and hash 0x1234 give 0x0000000700001234. The mask keeps a negative
        // hash from filling the high half with ones.
        return ((long) n.getWindowId() << 32) | (n.hashCode() & 0xffffffffL);
    }

    private List<Integer> actions(String key) {
        // An unknown key gives an empty list, so size and contains checks need no null test.
        return performed.getOrDefault(key, List.of());
    }

    private List<String> moves(String key) {
        return htmlMoves.getOrDefault(key, List.of());
    }

    private static String last(List<String> list) {
        // An empty list gives "", which equals no expected text.
        return list.isEmpty() ? "" : list.get(list.size() - 1);
    }

    /**
     * Whether the sound bank's pool played event idx. The audio system reports every loaded sound
     * first, as it does once the files are decoded.
     */
    private boolean soundPlayed(int idx) {
        // Polls for up to 5 s, so it is used only where the earcon is expected to play.
        return await(() -> played(idx));
    }

    private boolean played(int idx) {
        SoundBank bank = host.service.getSounds();
        // false while the pool is not made or this event has no sound id, so soundPlayed keeps
        // polling.
        if (bank.pool == null || bank.loadedIds[idx] == 0) return false;
        ShadowSoundPool pool = shadowOf(bank.pool);
        SparseArray<String> paths = ReflectionHelpers.getField(pool, "idToPaths");
        for (int i = 0; i < paths.size(); i++) {
            if (!bank.loaded[idx]) pool.notifyPathLoaded(paths.valueAt(i), true);
        }
        // A missing path in the pool counts as not played.
        String path = paths.get(bank.loadedIds[idx]);
        if (path == null) return false;
        while (true) {
            try {
                return pool.wasPathPlayed(path);
            } catch (ConcurrentModificationException playing) {
                // another thread of the reader played a sound meanwhile: look again
            }
        }
    }

    /** Waits until the sound thread has done what connecting queued (loading the sound bank). */
    private void soundsLoaded() {
        drained(host.service.soundHandler);
    }

    /** Waits until the reader's thread has done what was queued on it. */
    /** Waits until the walker has handled the events so far, also a change held back while the user acts. */
    private void walked() {
        // The walker is drained once, then the held-back change must clear, then it is drained
        // again for the work that clearing posted.
        drained(host.service.getWalkerHandler());
        assertTrue(await(() -> !host.service.deferredFlag.get()));
        drained(host.service.getWalkerHandler());
    }

    private static void drained(Handler thread) {
        // A latch posted behind everything already queued. Once it counts down, every earlier
        // message on that handler has run.
        CountDownLatch done = new CountDownLatch(1);
        thread.post(done::countDown);
        assertTrue(await(() -> done.getCount() == 0));
    }

    /** Lets the reader finish what it is saying: waits until no new speech comes for 200 ms. */
    private void settle() {
        // seen[0] is the last size seen and seen[1] how many polls in a row it stayed the same.
        // Each poll takes about 20 ms of sleep, so 10 unchanged polls mean about 200 ms of quiet.
        int[] seen = {-1, 0};
        await(() -> {
            int n = host.spoken().size();
            seen[1] = n == seen[0] ? seen[1] + 1 : 0;
            seen[0] = n;
            return seen[1] >= 10;
        });
    }

}
