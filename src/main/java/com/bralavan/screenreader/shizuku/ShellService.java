/*
 * Runs a shell command and returns its exit code and output in a Bundle. The command runs through
 * "sh -c" with stderr merged into stdout. A daemon thread drains the output into a shared buffer
 * capped at 8192 characters while the caller waits up to the requested timeout. The codes are -1
 * for a blank command or a failed start, -2 for a timeout or interrupt, and otherwise the process
 * exit value.
 */
package com.bralavan.screenreader.shizuku;

import android.os.Bundle;

import app.interop.DispatchRunnable;
import app.util.UtilsKt;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/** Binder service that runs shell commands. */
public final class ShellService extends IShellService.Stub {

    public static final ShizukuConstants Companion = new ShizukuConstants();
    // A device always has /system/bin/sh; on a host (the app under Robolectric) the sh on PATH runs.
    private static final String SH = new java.io.File("/system/bin/sh").exists() ? "/system/bin/sh" : "sh";
    public static final String K_CODE = "code";
    public static final String K_OUT = "out";
    /**
     * Output is capped in characters; MS_MIN and MS_MAX bound the timeout handed to waitFor.
     */
    private static final int MAX_OUTPUT = 8192;
    private static final int MS_MIN = 500;
    private static final int MS_MAX = 30000;

    /**
     * Ends the whole process that hosts the service, not only this binder object.
     */
    @Override public void destroy() { System.exit(0); }

    @Override
    public Bundle exec(String command, int timeoutMs) {
        Bundle res = new Bundle();
        if (command == null || StringsKt.isBlank(command)) {
            res.putInt(K_CODE, -1);
            return res;
        }
        Process process;
        try {
            process = new ProcessBuilder(SH, "-c", command).redirectErrorStream(true).start();
        } catch (Exception e) {
            res.putInt(K_CODE, -1);
            res.putString(K_OUT, e.getMessage() == null ? "" : e.getMessage());
            return res;
        }
        StringBuilder out = new StringBuilder();
        Thread drain = new Thread(new DispatchRunnable(process, out, 2));
        // As a daemon thread, a reader stuck on an open pipe cannot keep the JVM alive.
        drain.setDaemon(true);
        drain.start();
        int code;
        boolean finished;
        try {
            finished = process.waitFor(UtilsKt.coerceIn(timeoutMs, MS_MIN, MS_MAX), TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            finished = false;
        }
        if (finished) {
            code = process.exitValue();
        } else {
            // A process still running after the timeout is destroyed and reported as -2, whatever
            // it would have returned.
            try { process.destroy(); } catch (Exception ignored) { }
            code = -2;
        }
        // Gives the drain thread up to 300 ms to collect the last output without blocking the
        // reply indefinitely.
        try { drain.join(300); } catch (Exception ignored) { }
        res.putInt(K_CODE, code);
        // Reads under the same lock the drain thread appends under, because it may still be
        // running.
        synchronized (out) { res.putString(K_OUT, out.toString()); }
        return res;
    }

    public static void drainOutput(Process process, StringBuilder builder) {
        readProcessOutput(process, builder);
    }

    private static void readProcessOutput(Process process, StringBuilder out) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            char[] buf = new char[1024];
            int n;
            while ((n = reader.read(buf)) >= 0) {
                synchronized (out) {
                    // Reading continues after the cap so the child never blocks on a full pipe.
                    // For example, with 8000 characters stored, a 1024-character read appends only
                    // 192, and later reads are discarded.
                    if (out.length() < MAX_OUTPUT) out.append(buf, 0, Math.min(n, MAX_OUTPUT - out.length()));
                }
            }
        } catch (Exception ignored) { }
    }
}
