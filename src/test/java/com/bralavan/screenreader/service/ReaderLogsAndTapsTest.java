/*
 * Runs the connected reader through three paths and checks what each produces. The pass-through
 * toggle writes a line to stall_log.txt, and the share action then starts a chooser whose wrapped
 * send intent ends with the log's text. A finger-down event keeps pass-through on until a
 * finger-up ends it. Two tap effects at one point are checked through the durations of the
 * gestures the service dispatches. setUp connects a fresh ReaderHost and tearDown disconnects it,
 * so no service or TTS shadow carries over between tests.
 */
package com.bralavan.screenreader.service;

import static com.bralavan.screenreader.service.ReaderHost.await;
import static com.bralavan.screenreader.service.ReaderHost.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.bralavan.screenreader.core.Core;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;

/** The reader's stall log and its taps on recognised items, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLogsAndTapsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ReaderHost host;

    @Before
    public void setUp() {
        host = ReaderHost.connect();
    }

    @After
    public void tearDown() {
        host.disconnect();
    }

    @Test
    public void aStallLogLineIsWrittenAndShared() {
        File log = new File(app.getFilesDir(), "stall_log.txt");
        // The hold gesture's action logs that touches now reach the app.
        Core.runNamed("PASS_THROUGH_TOGGLE");
        // The line is written off the test thread, so await polls the file; read answers an empty
        // string until the file exists.
        assertTrue(await(() -> read(log).contains("hold: on for 8000 ms (toggle)")));

        Core.runNamed("STALL_LOG_SHARE");
        Intent[] chooser = new Intent[1];
        // The one-element array lets the lambda keep the intent. getNextStartedActivity pops it
        // from the queue, so the intent must be kept on the first non-null result.
        assertTrue(await(() -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(read(log)));
    }

    @Test
    public void directTouchLastsWhileAFingerIsDownAndEndsWhenItLifts() {
        ReaderService s = host.service;
        // The pass-through limit is 5000 ms, but the main clock moves only 10 + 1000 + 200 = 1210
        // ms below. The end must therefore come from the finger lifting, not from the timer.
        s.beginPassThrough("test", 5000L);
        idleFor(10);
        s.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_TOUCH_INTERACTION_START));
        idleFor(1000);
        assertTrue(s.passThroughState.enabled);
        s.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_TOUCH_INTERACTION_END));
        idleFor(200);
        assertFalse(s.passThroughState.enabled);
        assertTrue(await(() -> read(new File(app.getFilesDir(), "stall_log.txt")).contains("pass-through: ended (his touch done)")));
    }

    /**
     * Advances only the main looper's clock and runs what falls due. It neither sleeps nor polls,
     * so work on the reader's own threads may still be pending afterwards.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aRepeatedTapOnARecognisedItemTriesTheNextStyle() {
        for (String legacy : new String[]{"ocr97_legacy", "ocr99_legacy", "tap100_legacy"}) Core.INSTANCE.setFlag(legacy, false);
        List<GestureDispatch> sent = shadowOf(host.service).getGesturesDispatched();
        // The core taps the item at the point twice: a 90 ms tap, then the 300 ms long style.
        Core.onEffect(Core.TAP, 0L, 100, 200, null);
        assertTrue(await(() -> sent.size() == 1));
        Core.onEffect(Core.TAP, 0L, 100, 200, null);
        assertTrue(await(() -> sent.size() == 2));
        // Each tap is a single-stroke gesture, so stroke 0's duration is the whole tap.
        assertEquals(90L, sent.get(0).description().getStroke(0).getDuration());
        assertEquals(300L, sent.get(1).description().getStroke(0).getDuration());
    }
}
