/*
 * Checks the AI screen summary against a local server started with an accepted key and reached
 * through the gemini_base setting, with a single visible root node holding SCREEN as the whole
 * screen. setUp starts that server, stores its address, turns the ai_screen_summary flag on,
 * connects the reader host and installs the root node. Each test stores a key or none, runs a
 * named action through Core.runNamed and waits for the host to speak. tearDown disconnects the
 * host, closes the server and clears the settings, so no key outlives its test.
 */
package app.reader;

import static com.bralavan.screenreader.service.ReaderHost.text;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderHost;
import com.bralavan.screenreader.stubs.GeminiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The AI jobs reach the Gemini endpoint through the gemini_base setting, here the local stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AiJobsTest {

    /**
     * The only text on the screen, so any summary, remote or local, can only be built from it.
     */
    private static final String SCREEN = "Inbox has 3 new messages";

    private GeminiStandIn gemini;
    private ReaderHost host;

    @Before
    public void setUp() throws Exception {
        // The server accepts "key-123", so a test storing that key expects a remote answer and a
        // test storing any other key expects a refusal.
        gemini = GeminiStandIn.start("key-123");
        // commit() writes synchronously, so the base address is stored before the host connects
        // and before any job runs.
        prefs().edit().putString("gemini_base", gemini.base()).commit();
        Core.INSTANCE.setFlag("ai_screen_summary", true);
        host = ReaderHost.connect();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setText(SCREEN);
        root.setVisibleToUser(true);
        // Installs the node as the root of the active window, which gives the summary job a screen
        // to read.
        shadowOf(host.service).setRootInActiveWindow(root);
    }

    @After
    public void tearDown() {
        host.disconnect();
        gemini.close();
        // Clearing every setting removes the gemini_key a previous test stored; the no-key test
        // depends on that key being absent.
        prefs().edit().clear().commit();
    }

    @Test
    public void screenSummaryWithAKeySpeaksTheAnswerComputedFromTheScreen() {
        prefs().edit().putString("gemini_key", "key-123").commit();
        Core.runNamed("READER_SCREEN_SUMMARY");
        // The spoken answer must contain both the part count and the screen text, which shows the
        // reply was computed from what the screen held.
        assertTrue(host.awaitSpoken("got 1 part(s)"));
        assertTrue(host.awaitSpoken(SCREEN));
    }

    @Test
    public void screenSummaryWithoutAKeySpeaksTheLocalSummary() {
        Core.runNamed("READER_SCREEN_SUMMARY");
        // With no key, only the local summary is expected, formatted with the screen text.
        assertTrue(host.awaitSpoken(text(R.string.ai_sum_local, SCREEN)));
    }

    @Test
    public void aRefusedKeyFallsBackToTheLocalSummary() {
        prefs().edit().putString("gemini_key", "wrong").commit();
        Core.runNamed("READER_SCREEN_SUMMARY");
        // With a refused key, the working notice is spoken first and the local summary follows it.
        assertTrue(host.awaitSpoken(text(R.string.ai_sum_working)));
        assertTrue(host.awaitSpoken(text(R.string.ai_sum_local, SCREEN)));
    }

    @Test
    public void aGatedAiActionIsRefusedInThisEdition() {
        prefs().edit().putString("gemini_key", "key-123").commit();
        Core.runNamed("READER_AI_TRANSLATE");
        // A valid key is stored, yet the translate action speaks only the edition notice.
        assertTrue(host.awaitSpoken(text(R.string.lite_max_only)));
    }

    private static SharedPreferences prefs() {
        // Tests and app share this preferences file, so what a test writes here is what the reader
        // reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences("fsr_lightning", Context.MODE_PRIVATE);
    }
}
