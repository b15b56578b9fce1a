/*
 * Tests the rules the reader's jobs depend on. They cover how SoundBank picks and loads each
 * event's sound from its source settings, how it converts a WAV file of another format, how the
 * event pool limits a burst, how user packs are sorted, and how PerfStats ranks slow events. Core
 * settings and the PerfStats line lists are shared state that persists across tests. tearDown
 * therefore empties each sound key, puts back any lines the performance test saved, and
 * disconnects a host if a test connected one.
 */
package app.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderHost;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;



import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the reader's jobs rest on: earcon sources, sound conversion, event throttle, pack order, slow-event report. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    /**
     * Lists every setting the sound tests change; tearDown sets each to an empty string so no
     * value carries into another test.
     */
    private static final String[] SOUND_KEYS = {"sound_pack", "ec_src_focus", "ec_src_focus_action",
            "ec_src_activate", "ec_src_scroll", "ec_src_edge", "ec_src_error", "sound_volume", "ec_vol_edge"};

    private final Application app = RuntimeEnvironment.getApplication();
    private ReaderHost host;
    private List<String> savedLines;
    private List<String> savedAudible;

    @After
    public void tearDown() {
        for (String key : SOUND_KEYS) Core.INSTANCE.set(key, "");
        // Only the performance test fills savedLines, so null means the shared lists were never
        // swapped.
        if (savedLines != null) {
            // Locks the same list object the test locked while swapping its contents.
            synchronized (PerfStats.actionLines) {
                PerfStats.actionLines.clear();
                PerfStats.actionLines.addAll(savedLines);
            }
            synchronized (PerfStats.audibleLines) {
                PerfStats.audibleLines.clear();
                PerfStats.audibleLines.addAll(savedAudible);
            }
        }
        if (host != null) host.disconnect();
    }

    /** A WAV file of one chunk list: fmt, then the extra chunks given, then data. */
    private static byte[] wav(int rate, int channels, int bits, byte[] data, byte[]... extraChunks) {
        int extra = 0;
        for (byte[] c : extraChunks) extra += c.length;
        // Here 44 bytes is the 12-byte RIFF header, plus the 24-byte fmt chunk, plus the 8-byte
        // data header; any extra chunks sit between fmt and data.
        ByteBuffer b = ByteBuffer.allocate(44 + extra + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes, which gives 36 + extra + data.
        // Format tag 1 is plain PCM. For 48000 Hz, mono, 16-bit, the byte rate is 48000·1·16/8 =
        // 96000 and the block align is 2.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + extra + data.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * bits / 8)
                .putShort((short) (channels * bits / 8)).putShort((short) bits);
        // Extra chunks are copied verbatim, so the caller supplies each chunk's header and any pad
        // byte.
        for (byte[] c : extraChunks) b.put(c);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data);
        return b.array();
    }

    private static byte[] pcm16(int frames, int channels, short value) {
        // Every sample on every channel gets the same value; 4800 mono frames take 9600 bytes.
        ByteBuffer b = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames * channels; i++) b.putShort(value);
        return b.array();
    }

    /**
     * The first count entries hold value and the rest stay zero, which matches a sound padded with
     * silence.
     */
    private static short[] samples(short value, int count, int length) {
        short[] s = new short[length];
        Arrays.fill(s, 0, count, value);
        return s;
    }

    @Test
    public void soundBankTakesEachEventsSoundFromItsSourceSetting() throws Exception {
        File files = app.getFilesDir();
        File custom = new File(files, "earcons/custom/focus");
        custom.getParentFile().mkdirs();
        // The file holds 4800 frames at 48 kHz, which is 100 ms of the value 1000.
        Files.write(custom.toPath(), wav(48000, 1, 16, pcm16(4800, 1, (short) 1000)));
        File pack = new File(files, "earcons/user/mine");
        new File(pack, "sounds").mkdirs();
        Files.write(new File(pack, "sounds/ding.wav").toPath(), wav(48000, 1, 16, pcm16(4800, 1, (short) 2000)));
        // The pack maps focus_action to ding.wav, which exists, and activate to gone.wav, which
        // does not.
        Files.write(new File(pack, "map.properties").toPath(),
                "focus_action=ding.wav\nactivate=gone.wav\n".getBytes(StandardCharsets.UTF_8));
        Core.INSTANCE.set("sound_pack", "user:mine");
        Core.INSTANCE.set("ec_src_focus", "file");
        Core.INSTANCE.set("ec_src_scroll", "silent");
        // The edge event takes the tone of slot 7; the asserts below check that pcmCache[5] equals
        // pcmCache[7].
        Core.INSTANCE.set("ec_src_edge", "tone:7");
        // An empty source gives the error event its own tone, which shows up as ttsPcm[7].
        Core.INSTANCE.set("ec_src_error", "");
        Core.INSTANCE.set("sound_volume", "50");
        // The edge volume scales the overall volume: 50% × 40% gives 0.2, while slot 0 keeps 0.5.
        Core.INSTANCE.set("ec_vol_edge", "40");

        SoundBank bank = new SoundBank(app, true);
        bank.initialize();

        // Padded to 300 ms at 48 kHz: 14400 samples.
        assertArrayEquals(samples((short) 1000, 4800, 14400), bank.pcmCache[0]);
        assertArrayEquals(samples((short) 2000, 4800, 14400), bank.pcmCache[1]);
        // A silenced event is flagged and has no PCM at all, not a buffer of zeros.
        assertTrue(bank.silent[4]);
        assertNull(bank.pcmCache[4]);
        assertArrayEquals(bank.pcmCache[7], bank.pcmCache[5]);
        // A pack entry whose file is missing, and an event the pack does not map, play the event's own tone.
        assertArrayEquals(bank.ttsPcm[2], bank.pcmCache[2]);
        assertArrayEquals(bank.ttsPcm[7], bank.pcmCache[7]);
        // The two fallback tones differ, so each event keeps its own tone rather than one shared
        // default.
        assertFalse(Arrays.equals(bank.pcmCache[2], bank.pcmCache[7]));
        assertEquals(0.2f, bank.volumes[5], 1e-6f);
        assertEquals(0.5f, bank.volumes[0], 1e-6f);

        // An event silenced later keeps nothing of its earlier sound after a reload.
        assertNotNull(bank.files[0]);
        Core.INSTANCE.set("ec_src_focus", "silent");
        // Reloads into the same bank, so state left over from the first load must be cleared.
        bank.loadAll();
        assertNull(bank.pcmCache[0]);
        assertNull(bank.files[0]);
    }

    @Test
    public void soundFileOfAnotherFormatIsConvertedTo48kMono16() throws Exception {
        // 44.1 kHz stereo 8-bit, value 192 (half scale), after an odd-sized LIST chunk with its pad byte.
        byte[] data = new byte[4410 * 2];
        // Unsigned 8-bit PCM is centred on 128. The value 192 lies 64 above it, half of full
        // scale, so it becomes 64/128 × 32768 = 16384 in 16-bit.
        Arrays.fill(data, (byte) 192);
        ByteBuffer list = ByteBuffer.allocate(8 + 3 + 1).order(ByteOrder.LITTLE_ENDIAN);
        // The size field says 3, but a fourth pad byte follows because RIFF chunks occupy an even
        // number of bytes; the reader must skip it to find the data chunk.
        list.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(3).put(new byte[]{'a', 'b', 'c', 0});
        File source = new File(app.getFilesDir(), "import.wav");
        // 4410 frames at 44.1 kHz last 100 ms, so they become 4800 samples at 48 kHz, padded to
        // 14400. Both channels are equal, so mixing down still gives 16384.
        Files.write(source.toPath(), wav(44100, 2, 8, data, list.array()));

        SoundBank bank = new SoundBank(app, false);
        File safe = bank.toSafeWav(source);

        // Conversion writes a new file and leaves the source as it was.
        assertFalse(safe.equals(source));
        assertArrayEquals(samples((short) 16384, 4800, 14400), SoundBank.readPcm16(safe));
    }

    @Test
    public void eventBurstIsCutAt24PerQuarterSecondWhileAToastIsStillRead() {
        host = ReaderHost.connect();
        EventSlotPool pool = host.service.eventSlots;
        // The cursor advances once for each admitted event; differences are taken mod 64 so a
        // wrapped cursor still counts correctly.
        int start = pool.cursor;
        // 30 scrolls and a toast arrive in the same window; only 24 events pass, yet the toast
        // must still be spoken.
        sendScrolls(30);
        AccessibilityEvent toast = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        toast.getText().add("Saved to drafts");
        host.service.onAccessibilityEvent(toast);
        // Advancing the main looper 20 ms lets the queued event handling run.
        frame();
        assertEquals(24, Math.floorMod(pool.cursor - start, 64));
        assertTrue(host.spoken().toString(), host.awaitSpoken("Saved to drafts"));

        // Within the same 250 ms nothing more goes through; after it a new window opens.
        int mid = pool.cursor;
        sendScrolls(5);
        frame();
        assertEquals(mid, pool.cursor);
        // Advancing by the full 250 ms ends the window, so the next 5 scrolls all pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        sendScrolls(5);
        frame();
        assertEquals(5, Math.floorMod(pool.cursor - mid, 64));
    }

    private void sendScrolls(int n) {
        for (int i = 0; i < n; i++) {
            AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED);
            e.setClassName("android.widget.ListView");
            host.service.onAccessibilityEvent(e);
        }
    }

    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void userPacksAreListedByNameIgnoringCase() throws Exception {
        for (String name : new String[]{"zeta", "Alpha", "beta"}) {
            // The directory name has an id prefix, and the display name comes from name.txt.
            File dir = new File(app.getFilesDir(), "earcons/user/id_" + name);
            dir.mkdirs();
            Files.write(new File(dir, "name.txt").toPath(), (name + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Omega has no name.txt, and the expected list shows it under its directory name.
        new File(app.getFilesDir(), "earcons/user/Omega").mkdirs();
        List<String> names = new ArrayList<>();
        for (VoicePack p : ScreenUtils.INSTANCE.listPacks(app)) names.add(p.packName);
        // Sorting ignores case, so "beta" comes before "Omega".
        assertEquals(Arrays.asList("Alpha", "beta", "Omega", "zeta"), names);
    }

    @Test
    public void performanceReportListsTheSlowestEventsFirst() throws Exception {
        synchronized (PerfStats.actionLines) {
            savedLines = new ArrayList<>(PerfStats.actionLines);
            PerfStats.actionLines.clear();
            // One line comes from the action list; the report merges it with the audible lines.
            PerfStats.actionLines.add("[10:00:05] [path] tap Send evt→audible 300ms");
        }
        synchronized (PerfStats.audibleLines) {
            savedAudible = new ArrayList<>(PerfStats.audibleLines);
            PerfStats.audibleLines.clear();
            PerfStats.audibleLines.addAll(Arrays.asList(
                    "[10:00:01] focus Button evt→audible 120ms",
                    "[10:00:02] window Settings evt→audible 950ms",
                    "[10:00:03] scroll List evt→audible 40ms",
                    "[10:00:04] text Field evt→audible 400ms",
                    "[10:00:06] focus Icon evt→audible 80ms",
                    "[10:00:07] click OK evt→audible 200ms"));
        }
        // Only the five slowest lines are kept: 950, 400, 300, 200 and 120 ms; the 80 and 40 ms
        // lines drop out.
        JSONArray top = new JSONObject(PerfStats.buildReport("freeze")).getJSONArray("top5");
        List<String> order = new ArrayList<>();
        // Each entry is cut at " evt"; the expected names show that report entries no longer start
        // with the time stamp.
        for (int i = 0; i < top.length(); i++) order.add(top.getString(i).split(" evt")[0]);
        assertEquals(Arrays.asList("window Settings", "text Field", "[path] tap Send", "click OK", "focus Button"), order);
    }
}
