/*
 * Gathers speech and gesture latency metrics in static volatile fields and 256-slot sample arrays,
 * and hands log lines to a lazily created background handler so callers never format or write on
 * their own thread. Callers mark timing points: beginGesture, endRecognition and logAction for
 * gestures, beginSpeech and markRecognized for speech, and reset clears the in-flight start times.
 * buildReport and getSummary read the counters once, compute percentiles over sorted copies of the
 * arrays, and render either a JSON-style report or one summary line. The actionLines monitor also
 * guards stallLines and hitchLines whenever they are read; audibleLines and byType are read under
 * their own monitors. sendNotice runs PerfReportShareTask on a new thread and throttles notices
 * keyed "freeze".
 */
package app.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import kotlin.collections.CollectionsKt;
import kotlin.collections.ArrayDeque;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.shizuku.CleanupTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class PerfStats {
    public static volatile boolean logEnabled;
    public static volatile boolean speaking;
    public static volatile long lastCallbackMs;
    public static volatile long lastFreezeNoticeMs;
    public static volatile long lastHeartbeatMs;
    public static volatile long lastSpeechStartMs;
    public static volatile int languageSwitchCount;
    public static volatile long langSwitchMaxUs;
    public static volatile long langSwitchTotalUs;
    public static volatile boolean langSwitchFast;
    public static volatile int stopLateSkips;
    public static volatile int stopRacedLegacy;
    public static volatile int walkCappedCount;
    public static volatile int ocrNavSkipCount;
    /**
     * Wall-clock-independent start of the current gesture, taken from elapsedRealtime in
     * beginGesture.
     */
    public static volatile long gestureStartMs;
    public static volatile long lastAudibleMs;
    public static volatile int speechUnlinkedCount;
    public static volatile int evtCount;
    public static volatile int gestRecogCount;
    public static volatile int gestCount;
    public static volatile int interruptedCount;
    /** Sequence number of the latest speech request, the token of its audibility checks. */
    public static volatile int speechSeq;
    public static volatile File logFile;
    public static volatile Context appContext;
    public static volatile boolean pathTracing;
    /**
     * True while a touch gesture is in progress; StallPoller and its WatchdogTask poll the main
     * thread only while it is set.
     */
    public static volatile boolean gestureActive;
    public static volatile long speechStartNanos;
    public static volatile long recognizedNanos;
    public static volatile long firstAudibleNanos;
    public static volatile int eventType;
    public static volatile long gestureStartNanos;
    public static volatile long gestRecogEndNanos;
    public static volatile int thermalStatus;

    public static final PerfStats INSTANCE = new PerfStats();

    /**
     * Its monitor is the one lock for reading actionLines, stallLines and hitchLines together, as
     * buildReport, getSummary and dumpLog do.
     */
    public static final ArrayDeque<String> actionLines = new ArrayDeque<>();

    public static final ArrayDeque<String> stallLines = new ArrayDeque<>();

    public static final ArrayDeque<String> hitchLines = new ArrayDeque<>();

    public static final ArrayDeque<String> audibleLines = new ArrayDeque<>();

    // Ring buffers of the last 256 latency samples in ms.
    public static final int[] evtAudibleMs = new int[256];

    public static final int[] gestRecogMs = new int[256];

    public static final int[] gestMs = new int[256];

    /**
     * Per-event-type latency histograms; buildReport reads each entry's buckets and count while
     * holding this map's monitor.
     */
    public static final HashMap<Integer, Histogram> byType = new HashMap<>();

    /**
     * Timestamps use a zone fixed in the static block, not the device's default zone.
     */
    public static final SimpleDateFormat timeFormat;

    /**
     * -1 means no utterance is linked yet; beginSpeech sets it back to -1.
     */
    public static volatile long lastUtteranceId;

    public static volatile int gestureId;

    /**
     * reset() sets both id counters back to 0.
     */
    public static final AtomicInteger actionIds;

    public static final AtomicInteger stallIds;

    public static final Lazy perfThread;

    /**
     * Created on first use through handler(), so no background thread exists until something is
     * logged.
     */
    public static final Lazy perfHandler;

    public static final Handler mainHandler;

    public static final Object lock;

    public static final CleanupTask cleanupTask;

    public static final StallPoller stallPoller;

    static {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Dubai"));
        timeFormat = format;
        lastUtteranceId = -1L;
        gestureId = -1;
        actionIds = new AtomicInteger(0);
        stallIds = new AtomicInteger(0);
        perfThread = LazyKt.lazy(WorkerKind.perfThread);
        perfHandler = LazyKt.lazy(WorkerKind.perfHandler);
        mainHandler = new Handler(Looper.getMainLooper());
        lock = new Object();
        cleanupTask = new CleanupTask(4);
        stallPoller = new StallPoller();
    }

    /**
     * With no gesture in progress the action is logged under "act"; otherwise under "gest" with
     * the time since beginGesture, e.g. start 5_000_000_000 ns and now 5_123_456_789 ns give 123
     * ms.
     */
    public static void logAction(String action) {
        long start = gestureStartNanos;
        if (start == 0L) {
            log("act", action);
            return;
        }
        int i = (int) ((System.nanoTime() - start) / 1000000);
        int i2 = i;
        // nanoTime is monotonic, but the clamp keeps a stale or racing start value from printing a
        // negative delay.
        if (i < 0) {
            i2 = 0;
        }
        log("gest", "id=" + gestureId + " →action " + action + " " + i2 + "ms pkg=" + currentPackage());
    }

    /**
     * The wall time is taken here, on the caller's thread, so the entry shows when the event
     * happened rather than when the background handler gets to it.
     */
    public static void log(String tag, String message) {
        long capturedWallClockMs = System.currentTimeMillis();
        handler().post(new BackgroundTask(capturedWallClockMs, tag, message, 0));
    }

    /**
     * Only the first call after beginSpeech records a time, because beginSpeech zeroes
     * recognizedNanos; calls with no speech in progress are ignored.
     */
    public static void markRecognized() {
        if (speechStartNanos != 0 && recognizedNanos == 0) {
            recognizedNanos = System.nanoTime();
        }
    }

    /**
     * If a speech start is still set, it never finished, so it is logged as dropped before the
     * start times are cleared; recognized and first-audible marks are left for beginSpeech to
     * clear.
     */
    public static void reset() {
        if (speechStartNanos != 0) {
            log("path", "speech dropped (same words within 300 ms) type=" + eventTypeName(eventType) + " pkg=" + currentPackage());
        }
        speechStartNanos = 0L;
        lastAudibleMs = 0L;
        gestureStartNanos = 0L;
        stallIds.set(0);
        actionIds.set(0);
    }

    /**
     * Clears every per-speech mark so markRecognized and the audibility checks start fresh for
     * this request.
     */
    public static void beginSpeech(int type) {
        speechStartNanos = System.nanoTime();
        recognizedNanos = 0L;
        firstAudibleNanos = 0L;
        lastUtteranceId = -1L;
        eventType = type;
        lastAudibleMs = 0L;
    }

    /**
     * Zeroing gestRecogEndNanos marks recognition as not yet finished for the new gesture.
     */
    public static void beginGesture(int code) {
        gestureStartNanos = System.nanoTime();
        gestureId = code;
        gestRecogEndNanos = 0L;
        gestureStartMs = SystemClock.elapsedRealtime();
    }

    /**
     * No-op without a gesture in progress; otherwise stores the recognition delay in slot count &
     * 255 (count mod 256), so sample 257 overwrites slot 0 while the count keeps rising.
     */
    public static void endRecognition() {
        long start = gestureStartNanos;
        if (start == 0) {
            return;
        }
        gestRecogEndNanos = System.nanoTime();
        int i = (int) ((gestRecogEndNanos - start) / 1000000);
        if (i < 0) {
            i = 0;
        }
        gestRecogMs[gestRecogCount & 255] = i;
        gestRecogCount++;
        log("gest", "id=" + gestureId + " recog " + i + "ms pkg=" + currentPackage());
    }

    /**
     * The first call creates the handler, and with it the background thread.
     */
    public static Handler handler() {
        return (Handler) perfHandler.getValue();
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes are not doubled; newlines
     * become spaces. Example: a"b\ becomes "a\"b\\".
     */
    public static String quote(String str) {
        return '\"' + StringsKt.replace(StringsKt.replace(StringsKt.replace(str, "\\", "\\\\", false), "\"", "\\\"", false), "\n", " ", false) + '\"';
    }

    /**
     * Negative durations count as 0 µs. Count, total and max accumulate, but fast holds only the
     * latest switch. Only a slow switch of at least 20000 µs is logged, e.g. 35_000_000 ns gives
     * 35000 µs and the line "setLanguage 35ms".
     */
    public static void recordLanguageSwitch(long durationNanos, boolean fast) {
        long capturedMicroseconds = Math.max(durationNanos / 1000, 0L);
        languageSwitchCount++;
        langSwitchTotalUs += capturedMicroseconds;
        long v2 = langSwitchMaxUs;

        if (capturedMicroseconds > v2) {
            langSwitchMaxUs = capturedMicroseconds;
        }
        langSwitchFast = fast;
        if (!fast && capturedMicroseconds >= 20000) {
            log("lang", "setLanguage " + (capturedMicroseconds / 1000) + "ms before speak pkg=" + currentPackage());
        }
    }

    /**
     * Snapshots the line deques under one lock, pulls "evt→audible" samples from audible lines and
     * [path] action lines, orders them with SortComparator(1), drops repeated lines keeping the
     * first, and keeps five. It then writes counters and percentiles as one JSON object, with -1
     * for any series that has no samples.
     */
    public static String buildReport(String triggerReason) {
        List<String> lc;
        List<String> stalls;
        List<String> hitches;

        synchronized (actionLines) {
            lc = CollectionsKt.toList(actionLines);
            stalls = CollectionsKt.toList(stallLines);
            hitches = CollectionsKt.toList(hitchLines);
        }

        // Each count is read once so the p50, p95 and max of one series all use the same sample
        // count while other threads keep adding.
        int c = evtCount;
        int grCount = gestRecogCount;
        int geCount = gestCount;
        ArrayList<FreezeSample> allEvt = new ArrayList<>();

        synchronized (audibleLines) {
            for (String line : audibleLines) {
                parseLatency(line, allEvt);
            }
        }

        synchronized (actionLines) {
            for (String entry : actionLines) {
                if (StringsKt.contains(entry, "[path]", false)) {
                    parseLatency(entry, allEvt);
                }
            }
        }
        Iterable<FreezeSample> allEvt2 = CollectionsKt.sortedWith(allEvt, new SortComparator(1));
        HashSet<String> seen = new HashSet<>();
        List<FreezeSample> allEvt3 = new ArrayList<>();
        // HashSet.add returns false for a line already seen, so only the first copy in sorted
        // order survives.
        for (FreezeSample sample : allEvt2) {
            if (seen.add(sample.line)) {
                allEvt3.add(sample);
            }
        }
        Iterable<FreezeSample> allEvt4 = CollectionsKt.take(allEvt3, 5);
        ArrayList<String> slowEvents = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(allEvt4, 10));
        for (FreezeSample sample : allEvt4) {
            slowEvents.add(sample.line);
        }
        StringBuilder sb = new StringBuilder();

        sb.append("{\"v\":88,\"why\":");
        sb.append(quote(triggerReason));
        sb.append(",\"ver\":");
        sb.append(quote("1.0"));
        sb.append(",\"vc\":");
        sb.append(1);
        sb.append(",\"window_ms\":");
        sb.append(300000);
        sb.append(",\"cut_ms\":");
        sb.append(300000);
        sb.append(",\"p50\":");
        sb.append(percentile(evtAudibleMs, c, 50));
        sb.append(",\"p95\":");
        sb.append(percentile(evtAudibleMs, c, 95));
        sb.append(",\"max\":");
        sb.append(percentile(evtAudibleMs, c, 100));
        sb.append(",\"gest_recog_p50\":");
        sb.append(percentile(gestRecogMs, grCount, 50));
        sb.append(",\"gest_recog_p95\":");
        sb.append(percentile(gestRecogMs, grCount, 95));
        sb.append(",\"gest_recog_max\":");
        sb.append(percentile(gestRecogMs, grCount, 100));
        sb.append(",\"gest_p50\":");
        sb.append(percentile(gestMs, geCount, 50));
        sb.append(",\"gest_p95\":");
        sb.append(percentile(gestMs, geCount, 95));
        sb.append(",\"gest_max\":");
        sb.append(percentile(gestMs, geCount, 100));
        sb.append(",\"n\":");
        // The count is capped at 256 because only that many samples fit in the array.
        sb.append(Math.min(c, 256));
        sb.append(",\"interrupted\":");
        sb.append(interruptedCount);

        sb.append(",\"lang_sw\":").append(languageSwitchCount).append(",\"lang_sw_fast\":").append(langSwitchFast).append(",\"lang_sw_avg_us\":");
        // -1 stands in for the average when no switch has happened, which avoids dividing by zero.
        sb.append(languageSwitchCount > 0 ? langSwitchTotalUs / languageSwitchCount : -1L);
        sb.append(",\"lang_sw_max_us\":");
        sb.append(langSwitchMaxUs);
        sb.append(",\"stop_late_skip\":");
        sb.append(stopLateSkips);
        sb.append(",\"stop_raced_legacy\":");
        sb.append(stopRacedLegacy);
        sb.append(",\"walk_capped\":");
        sb.append(walkCappedCount);
        sb.append(",\"ocr_nav_skip\":");
        sb.append(ocrNavSkipCount);
        sb.append(",\"ocr_buffer_closed\":");
        sb.append(0);
        sb.append(",\"speech_unlinked\":");
        sb.append(speechUnlinkedCount);
        sb.append(",\"reader_ref\":\"");
        LinkedBlockingQueue readerQueue = ReaderGlobals.queue;
        // This value sits between literal quote characters instead of going through quote(), so
        // its double quotes are removed to keep the JSON string closed.
        sb.append(StringsKt.replace(ReaderGlobals.debugMode, "\"", "", false));
        sb.append("\",\"audible_via_note\":");
        sb.append(quote("prefer onAudioAvailable, else onBeginSynthesis, else onStart"));
        sb.append(",\"by_type\":");
        ArrayList<String> arrayList2 = new ArrayList<>();
        HashMap<Integer, Histogram> hashMap = byType;
        synchronized (hashMap) {
            for (Map.Entry<Integer, Histogram> entry2 : hashMap.entrySet()) {
                int type = entry2.getKey();
                Histogram histogram = entry2.getValue();

                // Types with no samples are left out of by_type.
                if (histogram.count != 0) {
                    int p502 = percentile(histogram.buckets, histogram.count, 50);

                    int p95 = percentile(histogram.buckets, histogram.count, 95);

                    int max = percentile(histogram.buckets, histogram.count, 100);
                    arrayList2.add("{\"t\":" + quote(eventTypeName(type)) + ",\"n\":" + Math.min(histogram.count, 64) + ",\"p50\":" + p502 + ",\"p95\":" + p95 + ",\"max\":" + max + "}");
                }
            }
        }
        sb.append(CollectionsKt.joinToString(arrayList2, ",", "[", "]", -1, "...", null));
        sb.append(",\"top5\":");
        sb.append(CollectionsKt.joinToString(slowEvents, ",", "[", "]", -1, "...", CommandMapper.QUOTE));
        sb.append(",\"hitches\":");
        // Hitches, stalls and action lines are each joined with "|" into one quoted string rather
        // than a JSON array.
        sb.append(quote(CollectionsKt.joinToString(hitches, "|", "", "", -1, "...", null)));
        sb.append(",\"stalls\":");
        sb.append(quote(CollectionsKt.joinToString(stalls, "|", "", "", -1, "...", null)));
        sb.append(",\"lines\":");
        sb.append(quote(CollectionsKt.joinToString(lc, "|", "", "", -1, "...", null)));
        sb.append(",\"pkg\":");
        sb.append(quote(currentPackage()));
        sb.append("}");
        return sb.toString();
    }

    /**
     * Uses the first min(count, length) slots; once the array has wrapped, slot order no longer
     * matches arrival order, but sorting a copy makes that irrelevant and leaves the source array
     * untouched. The rank is floor((n-1)*pct/100): with n=10, p50 picks index 4, p95 index 8 and
     * p100 index 9, the maximum.
     */
    public static int percentile(int[] samples, int count, int pct) {
        if (count <= 0) {
            return -1;
        }
        int n = Math.min(count, samples.length);
        int[] values = Arrays.copyOf(samples, n);
        Integer[] integerArray = new Integer[values.length];
        int i = 0;
        int length = values.length;
        while (i < length) {
            Integer num = values[i];
            integerArray[i] = num;

            i++;
        }
        Arrays.sort((Comparable[]) integerArray);

        return ((Number) ArraysKt.asList(integerArray).get(((n - 1) * pct) / 100)).intValue();
    }

    /**
     * Reports at most the first 80 characters of DiagnosticLog.pendingText, or "-" when it is
     * null.
     */
    public static String currentPackage() {
        File diagnosticFile = DiagnosticLog.logFile;
        CharSequence pendingText = DiagnosticLog.pendingText;
        if (pendingText != null) {
            String str = pendingText.toString();
            if (str != null) {
                return StringsKt.take(str, 80);
            }
        }
        return "-";
    }

    /**
     * Falls back to the stored appContext when no application context is available, and reports
     * false to the callback if there is none or the notice is throttled; otherwise the callback
     * goes to PerfReportShareTask on the new thread.
     */
    public static void sendNotice(Context context, String key, Function1 callback) {
        Context ctx;
        if (context == null || (ctx = context.getApplicationContext()) == null) {
            ctx = appContext;
            if (ctx == null) {
                if (callback != null) {
                    callback.invoke(Boolean.FALSE);
                }
                return;
            }
        }
        long now = SystemClock.uptimeMillis();

        // Freeze notices are throttled to one per 30 s.
        if (key.equals("freeze") && now - lastFreezeNoticeMs < 30000) {
            if (callback != null) {
                callback.invoke(Boolean.FALSE);
            }
            return;
        }
        lastFreezeNoticeMs = now;
        new Thread(new PerfReportShareTask(ctx, key, callback), "fsr-perf-ntfy").start();
    }

    public static String getSummary() {
        int c = evtCount;
        int grCount = gestRecogCount;
        int geCount = gestCount;

        StringBuilder sb = new StringBuilder();

        sb.append("FSR ")
                .append("1.0")
                .append(" vc")
                .append("1")
                .append(" | samples=")
                .append(Math.min(c, 256))
                .append(" evt→audible p50=")
                .append(percentile(evtAudibleMs, c, 50))
                .append(" p95=")
                .append(percentile(evtAudibleMs, c, 95))
                .append(" max=")
                .append(percentile(evtAudibleMs, c, 100))
                .append("ms");

        sb.append(" | gestRecog p50=")
                .append(percentile(gestRecogMs, grCount, 50))
                .append(" p95=")
                .append(percentile(gestRecogMs, grCount, 95))
                .append(" max=")
                .append(percentile(gestRecogMs, grCount, 100))
                .append("ms");

        sb.append(" | gest→audible p50=")
                .append(percentile(gestMs, geCount, 50))
                .append(" p95=")
                .append(percentile(gestMs, geCount, 95))
                .append(" max=")
                .append(percentile(gestMs, geCount, 100))
                .append("ms");

        // langSwitchMaxUs / 1000 truncates to whole ms, so 19999 µs shows as 19.
        sb.append(" | interrupted=")
                .append(interruptedCount)
                .append(" | langSw=")
                .append(languageSwitchCount)
                .append(langSwitchFast ? " fast" : " setLanguage")
                .append(" max=")
                .append(langSwitchMaxUs / 1000)
                .append("ms");

        sb.append(" | stopLate=")
                .append(stopLateSkips)
                .append(" stopRaced=")
                .append(stopRacedLegacy);

        sb.append(" | walkCapped=").append(walkCappedCount).append(" ocrNavSkip=").append(ocrNavSkipCount).append(" ocrClosed=").append(0);

        sb.append(" | hitches=");

        // Both sizes are read under one lock so they describe the same moment.
        synchronized (actionLines) {
            sb.append(hitchLines.size());
            sb.append(" | stalls=");
            sb.append(stallLines.size());
        }
        return sb.toString();
    }

    /**
     * Reads the leading digits after "evt→audible " (12 characters). A line with no digits or a
     * number too big for int gives null and is skipped. Example: "12:00:01.000 [path] evt→audible
     * 142ms x" adds 142 with the text "evt→audible 142ms x", which is everything after the first
     * "] ".
     */
    public static final void parseLatency(String line, ArrayList<FreezeSample> out) {
        int at = StringsKt.indexOf(line, "evt→audible ", 0, false);
        if (at < 0) {
            return;
        }
        String tail = line.substring(at + 12);
        int length = tail.length();
        for (int index = 0; index < length; index++) {
            if (!Character.isDigit(tail.charAt(index))) {
                tail = tail.substring(0, index);
                break;
            }
        }
        final Integer parsed = StringsKt.toIntOrNull(tail);

        if (parsed != null) {
            int num = parsed.intValue();
            String tag = StringsKt.substringAfter(line, "] ", line);

            if (StringsKt.isBlank(tag)) {
                tag = line;
            }
            out.add(new FreezeSample(tag, num));
        }
    }

    /**
     * Names the single-bit accessibility event type values; combined or unknown values come out as
     * "t" followed by the number.
     */
    public static String eventTypeName(int type) {
        switch (type) {
            case 1:
                return "VIEW_CLICKED";
            case 2:
                return "VIEW_LONG_CLICKED";
            case 4:
                return "VIEW_SELECTED";
            case 8:
                return "VIEW_FOCUSED";
            case 16:
                return "VIEW_TEXT_CHANGED";
            case 32:
                return "WINDOW_STATE";
            case 64:
                return "NOTIFICATION";
            case 128:
                return "HOVER_ENTER";
            case 256:
                return "HOVER_EXIT";
            case 512:
                return "TOUCH_EXPL_START";
            case 1024:
                return "TOUCH_EXPL_END";
            case 2048:
                return "WINDOW_CONTENT";
            case 4096:
                return "VIEW_SCROLLED";
            case 8192:
                return "VIEW_TEXT_SEL";
            case 16384:
                return "ANNOUNCEMENT";
            case 32768:
                return "VIEW_ACCESS_FOCUS";
            case 65536:
                return "VIEW_ACCESS_FOCUS_CLEARED";
            case 131072:
                return "VIEW_TEXT_TRAVERSED";
            case 262144:
                return "GESTURE_DETECT_START";
            case 524288:
                return "GESTURE_DETECT_END";
            case 1048576:
                return "TOUCH_INTER_START";
            case 2097152:
                return "TOUCH_INTER_END";
            case 4194304:
                return "WINDOWS_CHANGED";
            case 8388608:
                return "VIEW_CONTEXT_CLICKED";
            default:
                return "t" + type;
        }
    }

    /**
     * Synchronized on this instance. Falls back to "(no log yet)" without a context or string.
     * getSummary takes the actionLines monitor again while it is held here, which Java's reentrant
     * monitors allow.
     */
    public final synchronized String dumpLog(Context context) {
        String empty;

        if (context == null) {
            empty = "(no log yet)";
        } else {
            empty = context.getString(R.string.perf_log_empty);
            if (empty == null) {
                empty = "(no log yet)";
            }
        }
        synchronized (actionLines) {
            if (!actionLines.isEmpty()) {
                empty = getSummary() + "\n" + CollectionsKt.joinToString(actionLines, "\n", "", "", -1, "...", null);
            }
        }
        return empty;
    }
}
