/*
 * Runs one of several small background jobs chosen by the integer code given at construction, so
 * each job can be posted as a plain Runnable. The jobs cover disconnecting the Shizuku shell
 * service, re-applying audio settings on the running reader service, stopping or starting
 * LightningAssistant listening, stamping and dumping performance data, raising the current
 * thread's priority, and deleting the diagnostic log. Any code other than 0 to 6 falls through to
 * the log deletion. Failures in the file and binder jobs are swallowed so that a job never throws
 * out of run.
 */
package com.bralavan.screenreader.shizuku;

import android.os.Handler;
import android.os.SystemClock;

import com.bralavan.screenreader.service.ReaderService;

import rikka.shizuku.Shizuku;
import app.reader.KeepAliveAudio;
import app.reader.LightningAssistant;
import app.reader.DiagnosticLog;
import app.reader.PerfStats;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import java.io.File;

public final class CleanupTask implements Runnable {
    /**
     * Job selector read by run; it is final, so one instance always performs the same job.
     */
    public final int task;

    public CleanupTask(int task) {
        this.task = task;
    }

    @Override
    public final void run() {
        switch (this.task) {
            case 0:
                try {
                    Handler handler = ShizukuShell.mainHandler;
                    // Any failure to unbind is ignored, so the shared shellService reference below
                    // is still cleared and later calls see no connection.
                    Shizuku.unbindUserService(ShizukuShell.createServiceArgs(), null, true);
                } catch (Throwable th) {
                    // best effort
                }
                ShizukuShell.shellService = null;
                return;
            case 1: {
                long[] delays = ReaderService.tapDelaysMs;
                ReaderService readerService = ReaderService.instance;
                // The reader service or its keep-alive audio may not exist yet, and in that case
                // the job does nothing.
                if (readerService != null) {
                    KeepAliveAudio keepAlive = readerService.keepAlive;
                    if (keepAlive != null) {
                        keepAlive.applyAudioSettings(readerService);
                    }
                }
                return;
            }
            case 2: {
                LightningAssistant.stopListening(true);
                return;
            }
            case 3: {
                LightningAssistant.startListening();
                return;
            }
            case 4:
                PerfStats.lastSpeechStartMs = SystemClock.uptimeMillis();
                return;
            case 5:
                try {
                    File file = PerfStats.logFile;
                    if (file != null) {
                        // Overwrites the whole perf log file with a fresh UTF-8 dump; nothing is
                        // written when no log file has been set.
                        FilesKt.writeText(file, PerfStats.INSTANCE.dumpLog(null), Charsets.UTF_8);
                    }
                } catch (Throwable th2) {
                    // best effort
                }
                return;
            case 6:
                try {
                    // On Android a lower value means a higher priority; if -19 is refused, -16 is
                    // tried, and if both fail the thread keeps its current priority.
                    android.os.Process.setThreadPriority(-19);
                } catch (Throwable th3) {
                    try {
                        android.os.Process.setThreadPriority(-16);
                    } catch (Throwable th4) {
                        // keep the default priority
                    }
                }
                return;
            default:
                // Also the job for any unexpected code; a missing log file is simply skipped.
                try {
                    File file2 = DiagnosticLog.logFile;
                    if (file2 != null) {
                        file2.delete();
                    }
                } catch (Throwable th5) {
                    // best effort
                }
                return;
        }
    }
}
