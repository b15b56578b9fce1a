package com.bralavan.screenreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.bralavan.screenreader.service.ReaderHost.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import app.reader.FocusNav;
import app.reader.LabeledAction;
import app.reader.SoundBank;

import com.bralavan.screenreader.core.Core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Reading and moving through the screen with the reader as the app joins it: the service connects,
 * Android's accessibility events go through the frame pump and the core, and the core's effects
 * (FOCUS, SPEAK, CLICK, LONG_CLICK, SCROLL, WEB_NAV, EARCON) act on the nodes it was handed. The
 * core's stand-in takes no navigation decisions (READER_NEXT and the like come back as ACTION), so
 * the tests hand the service the effects the core answers them with, through Core.onEffect.
 * Robolectric has no accessibility framework behind the nodes, so this host plays Android's part:
 * nodes carry a view id and window id as the system's do, and a node that takes accessibility
 * focus reports it with a focus event.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderServiceNavigationTest {

    private static final int WINDOW = 7;
    private static final int EV_READER_ON = 32;
    private static final int EV_CHARGER_ON = 29;
    private static final int EV_FOCUS = 0;

    private ReaderHost host;
    private final Map<String, List<Integer>> performed = new ConcurrentHashMap<>();
    private final Map<String, List<String>> htmlMoves = new ConcurrentHashMap<>();
    private final AtomicReference<String> a11yFocus = new AtomicReference<>();
    private int nextViewId = 100;

    @Before
    public void setUp() {
        FocusNav.lastNode = null;
        FocusNav.index = -1;
        Core.INSTANCE.setFlag("sounds_on", true);
        host = ReaderHost.connect();
        // The window the test's nodes live in is on screen, as Android lists it in getWindows().
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        ReflectionHelpers.callInstanceMethod(window, "setId", ClassParameter.from(int.class, WINDOW));
        shadowOf(host.service).setWindows(List.of(window));
    }

    @After
    public void tearDown() {
        host.disconnect();
    }

    @Test
    public void connectingPublishesTheServiceJoinsTheCoreAndPlaysReaderOn() {
        assertSame(host.service, ReaderService.instance);
        assertSame(host.service, Core.INSTANCE.getEffects());
        assertTrue("reader_on earcon", soundPlayed(EV_READER_ON));
        Core.speak("core joined", false, false);
        assertTrue(host.spoken().toString(), host.awaitSpoken("core joined"));
    }

    @Test
    public void accessibilityFocusOnAViewIsSpoken() {
        AccessibilityNodeInfo send = node("Send", true);
        AccessibilityNodeInfo attach = node("", true);
        attach.setContentDescription("Attach file");
        focus(send);
        assertTrue(host.spoken().toString(), await(() -> host.spoken().contains("Send")));
        focus(attach);
        assertTrue(host.spoken().toString(), await(() -> host.spoken().contains("Attach file")));
    }

    @Test
    public void touchExplorationAndInputFocusAreSpokenToo() {
        AccessibilityNodeInfo search = node("Search", true);
        AccessibilityNodeInfo field = node("To", true);
        host.service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, search));
        assertTrue(host.spoken().toString(), await(() -> host.spoken().contains("Search")));
        assertTrue("the explored item takes accessibility focus", await(() -> "Search".equals(a11yFocus.get())));
        settle();
        host.service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_FOCUSED, field));
        assertTrue(host.spoken().toString(), await(() -> host.spoken().contains("To")));
    }

    @Test
    public void focusBringsAnItemOnScreenOnlyWhenItIsOff() {
        AccessibilityNodeInfo below = node("Older", true);
        below.setBoundsInScreen(new Rect(0, -90, 200, -50));
        AccessibilityNodeInfo shown = node("Newer", true);
        show(below);
        show(shown);
        Core.onEffect(Core.FOCUS, id(below), 0, 0, null);
        assertTrue(await(() -> host.spoken().contains("Older")));
        assertEquals(List.of(AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId(), AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS),
                actions("Older").subList(0, 2));
        Core.onEffect(Core.FOCUS, id(shown), 0, 0, null);
        assertTrue(await(() -> "Newer".equals(a11yFocus.get())));
        assertEquals(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, (int) actions("Newer").get(0));
        assertFalse(actions("Newer").contains(AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId()));
    }

    @Test
    public void nextAndPreviousItemMoveAccessibilityFocusAndSpeakTheItem() {
        AccessibilityNodeInfo inbox = node("Inbox", true);
        AccessibilityNodeInfo sent = node("Sent", true);
        focus(inbox);
        show(sent);

        // The core's answer to "next item": focus the node after the focused one.
        Core.onEffect(Core.FOCUS, id(sent), 0, 0, null);
        assertTrue(host.spoken().toString(), await(() -> host.spoken().contains("Sent")));
        assertEquals("Sent", a11yFocus.get());

        // "Previous item": back to the first one.
        Core.onEffect(Core.FOCUS, id(inbox), 0, 0, null);
        assertTrue(await(() -> "Inbox".equals(a11yFocus.get())));
        assertTrue(host.spoken().toString(), await(() -> last(host.spoken()).equals("Inbox")));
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
    public void activateAndLongPressActOnTheFocusedItem() {
        AccessibilityNodeInfo button = node("Archive", true);
        focus(button);
        Core.onEffect(Core.CLICK, id(button), 0, 0, null);
        assertTrue(await(() -> actions("Archive").contains(AccessibilityNodeInfo.ACTION_CLICK)));
        Core.onEffect(Core.LONG_CLICK, id(button), 0, 0, null);
        assertTrue(await(() -> actions("Archive").contains(AccessibilityNodeInfo.ACTION_LONG_CLICK)));
    }

    @Test
    public void anActionPickedOnAnItemRunsOnActivateOnlyWhileThatItemKeepsFocus() {
        AccessibilityNodeInfo mail = node("Mail", true);
        AccessibilityNodeInfo draft = node("Draft", true);
        AtomicInteger deletes = new AtomicInteger();
        focus(mail);
        pickItemAction(mail, "Delete", deletes);
        Core.onEffect(Core.CLICK, id(mail), 0, 0, null);
        assertTrue(await(() -> deletes.get() == 1));
        assertFalse("the picked action runs instead of a click", actions("Mail").contains(AccessibilityNodeInfo.ACTION_CLICK));

        pickItemAction(mail, "Delete", deletes);
        focus(draft);
        Core.onEffect(Core.CLICK, id(draft), 0, 0, null);
        assertTrue(await(() -> actions("Draft").contains(AccessibilityNodeInfo.ACTION_CLICK)));
        assertEquals("the action picked on Mail does not run on Draft", 1, deletes.get());
    }

    @Test
    public void aRefusedActivateOrLongPressTapsTheItemsCentre() {
        AccessibilityNodeInfo tile = node("Photo", false);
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
        assertTrue("a long press holds past the long-press timeout",
                taps.get(1).description().getStroke(0).getDuration() > ViewConfiguration.getLongPressTimeout());
        assertTrue(taps.get(0).description().getStroke(0).getDuration() < ViewConfiguration.getLongPressTimeout());
    }

    @Test
    public void scrollForwardAndBackActOnTheList() {
        AccessibilityNodeInfo list = node("Messages", true);
        show(list);
        Core.onEffect(Core.SCROLL, id(list), 1, 0, null);
        assertTrue(await(() -> actions("Messages").contains(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)));
        Core.onEffect(Core.SCROLL, id(list), -1, 0, null);
        assertTrue(await(() -> actions("Messages").contains(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)));
    }

    @Test
    public void aListThatRefusesScrollForwardOrBackIsScrolledDownOrUp() {
        AccessibilityNodeInfo list = node("Feed", false);
        show(list);
        Core.onEffect(Core.SCROLL, id(list), 1, 0, null);
        assertTrue(await(() -> actions("Feed").size() == 2));
        Core.onEffect(Core.SCROLL, id(list), -1, 0, null);
        assertTrue(await(() -> actions("Feed").size() == 4));
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityAction.ACTION_SCROLL_DOWN.getId(),
                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, AccessibilityAction.ACTION_SCROLL_UP.getId()), actions("Feed"));
    }

    @Test
    public void earconsPlayForEvents() {
        soundsLoaded();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue("charger_on earcon", soundPlayed(EV_CHARGER_ON));
        Core.onEffect(Core.EARCON, 0, EV_FOCUS, 0, null);
        assertTrue("focus earcon", soundPlayed(EV_FOCUS));
    }

    // ---- Android's part ----

    /** A view's node as the system hands it: its own view id in window WINDOW, visible, on screen. */
    private AccessibilityNodeInfo node(String text, boolean accepts) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        int viewId = nextViewId++;
        ReflectionHelpers.callInstanceMethod(n, "setSourceNodeId",
                ClassParameter.from(long.class, (long) viewId), ClassParameter.from(int.class, WINDOW));
        n.setText(text);
        n.setClassName("android.widget.Button");
        n.setVisibleToUser(true);
        n.setEnabled(true);
        n.setBoundsInScreen(new Rect(0, viewId, 200, viewId + 40));
        String key = text;
        shadowOf(n).setOnPerformActionListener((action, args) -> {
            performed.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(action);
            if (action == AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT || action == AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT) {
                htmlMoves.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(
                        (action == AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT ? "next " : "previous ")
                                + args.getString(AccessibilityNodeInfo.ACTION_ARGUMENT_HTML_ELEMENT_STRING));
            }
            if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                // The node that already has accessibility focus refuses it and sends no event.
                if (key.equals(a11yFocus.getAndSet(key))) return false;
                new Handler(Looper.getMainLooper()).post(() -> host.service.onAccessibilityEvent(
                        event(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, n)));
            }
            return accepts;
        });
        return n;
    }

    /**
     * The item-action selection ITEM_ACTION_NEXT leaves on a node (FocusNav.cycleActions); it is set
     * here because Robolectric's service cannot answer findFocus, which cycleActions starts from.
     */
    private static void pickItemAction(AccessibilityNodeInfo n, String label, AtomicInteger runs) {
        FocusNav.actions = List.of(new LabeledAction(label, () -> runs.incrementAndGet() > 0));
        FocusNav.index = 0;
        FocusNav.lastNode = n;
    }

    private static AccessibilityEvent event(int type, AccessibilityNodeInfo source) {
        AccessibilityEvent e = new AccessibilityEvent(type);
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
        return ((long) n.getWindowId() << 32) | (n.hashCode() & 0xffffffffL);
    }

    private List<Integer> actions(String key) {
        return performed.getOrDefault(key, List.of());
    }

    private List<String> moves(String key) {
        return htmlMoves.getOrDefault(key, List.of());
    }

    private static String last(List<String> list) {
        return list.isEmpty() ? "" : list.get(list.size() - 1);
    }

    /**
     * Whether the sound bank's pool played event idx. The audio system reports every loaded sound
     * first, as it does once the files are decoded.
     */
    private boolean soundPlayed(int idx) {
        SoundBank bank = host.service.getSounds();
        return await(() -> {
            if (bank.pool == null || bank.loadedIds[idx] == 0) return false;
            ShadowSoundPool pool = shadowOf(bank.pool);
            SparseArray<String> paths = ReflectionHelpers.getField(pool, "idToPaths");
            for (int i = 0; i < paths.size(); i++) {
                if (!bank.loaded[idx]) pool.notifyPathLoaded(paths.valueAt(i), true);
            }
            String path = paths.get(bank.loadedIds[idx]);
            return path != null && pool.wasPathPlayed(path);
        });
    }

    /** Waits until the sound thread has done what connecting queued (loading the sound bank). */
    private void soundsLoaded() {
        CountDownLatch done = new CountDownLatch(1);
        host.service.soundHandler.post(done::countDown);
        assertTrue(await(() -> done.getCount() == 0));
    }

    /** Lets the reader finish what it is saying: waits until no new speech comes for 200 ms. */
    private void settle() {
        int[] seen = {-1, 0};
        await(() -> {
            int n = host.spoken().size();
            seen[1] = n == seen[0] ? seen[1] + 1 : 0;
            seen[0] = n;
            return seen[1] >= 10;
        });
    }

}
