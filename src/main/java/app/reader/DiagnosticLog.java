/*
 * Collects diagnostic lines and lets the user share them. The fields are static and volatile, so a
 * write on one thread is seen by reads on others. enqueueLine stamps each line on the calling
 * thread and posts it, with the current pendingText, to a handler created lazily on first use.
 * logLine also copies selected OCR lines to PerfStats. shareLog sends the contents of logFile
 * through the system share sheet, and deviceInfo builds a one-line summary.
 */
package app.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;


public abstract class DiagnosticLog {
    public static volatile int lastActionId = -1;
    public static volatile long lastEventTime;
    public static volatile int lastGestureId = -1;
    public static volatile long lastScrollTime;
    public static volatile String lastLine;
    public static volatile File logFile;
    public static volatile boolean paused;
    public static volatile CharSequence pendingText;
    public static final Lazy logThread = LazyKt.lazy(WorkerKind.logThread);
    public static final Lazy logHandler = LazyKt.lazy(WorkerKind.logHandler);
    public static volatile long startTime;
    public static volatile boolean enabled;
    public static volatile boolean speaking;
    public static volatile boolean stalled;
    public static volatile int verbosity;
    /**
     * Packed touch events posted to GestureProbe step 0 and not yet forwarded; each run takes one
     * off and never goes below 0.
     */
    public static volatile int pendingCount;
    public static volatile long lastFocusTime;
    public static volatile long lastTapTime;

    public static void logLine(String line) {
        enqueueLine(line);
        // The prefix checks are case-sensitive. Any line starting with pass, not only OCR passes,
        // is also sent to PerfStats under the ocr tag.
        if (StringsKt.startsWith(line, "ocr tap", false) || StringsKt.startsWith(line, "pass", false) || StringsKt.startsWith(line, "ocr hover", false) || StringsKt.startsWith(line, "ocr: double", false) || StringsKt.startsWith(line, "ocr rescan: reason=tap", false) || StringsKt.startsWith(line, "ocr rescan: reason=pass", false)) {
            PerfStats perfStats = PerfStats.INSTANCE;
            PerfStats.log("ocr", line);
        }
    }

    public static void enqueueLine(String line) {
        // The volatile field is read once, so the null check and toString act on the same value. A
        // null becomes an empty string.
        CharSequence charSequence = pendingText;
        String charSeqText = charSequence != null ? charSequence.toString() : null;
        if (charSeqText == null) {
            charSeqText = "";
        }
        // The time is taken before posting, so a line keeps the moment it was logged even if the
        // handler runs it later.
        long t = System.currentTimeMillis();
        ((Handler) logHandler.getValue()).post(new BackgroundTask(t, line, charSeqText, 1));
    }

    /**
     * Returns false when there is no file, the file does not exist, reading it throws, or its
     * content is blank. Only the last 200000 characters are sent, after the header and a blank
     * line.
     */
    public static boolean shareLog(Context c, String header) {
        String logContent = "";
        try {
            File logFile = DiagnosticLog.logFile;
            if (logFile != null) {
                if (!logFile.exists()) {
                    logFile = null;
                }
                if (logFile != null) {
                    logContent = FilesKt.readText(logFile, Charsets.UTF_8);
                }
            }
        } catch (Throwable th) {
        }
        String content = logContent;
        if (StringsKt.isBlank(content)) {
            return false;
        }
        Intent send = new Intent("android.intent.action.SEND");
        send.setType("text/plain");
        send.putExtra("android.intent.extra.SUBJECT", "NN stall log");
        send.putExtra("android.intent.extra.TEXT", header + "\n\n" + StringsKt.takeLast(content, 200000));
        Intent chooser = Intent.createChooser(send, null);
        // This flag is needed when c is not an Activity, because starting an activity from another
        // kind of context requires a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(chooser);
            return true;
        } catch (Throwable th2) {
            return false;
        }
    }

    public static String deviceInfo(Context c) {
        String version = "?";
        try {
            version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Throwable th) {
        }
        // Uptime is in whole minutes, so an elapsedRealtime of 185000 ms gives 3. The version
        // stays ? if the package lookup throws.
        String призрак = "Northwind Narrator " + version + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), " + Build.MANUFACTURER + " " + Build.MODEL + ", uptime " + (SystemClock.elapsedRealtime() / 60000) + " min";
        return призрак;
    }
}
