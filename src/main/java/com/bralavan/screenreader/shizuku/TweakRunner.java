/*
 * Defines the Shizuku tweak table and runs it: each SettingToggle pairs a Core setting key with an
 * apply action and an undo action. applyAll walks the table in order, applies each enabled tweak,
 * and undoes each disabled tweak that is still marked as applied through the "<key>_applied" flag.
 * listThreads supplies the thread ids that the renice tweak and its reset act on. renice tries
 * decreasing priority boosts until the shell accepts one.
 */
package com.bralavan.screenreader.shizuku;

import android.content.Context;
import android.os.Handler;

import com.bralavan.screenreader.core.Core;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;
import kotlin.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class TweakRunner {
    /**
     * Names read from each thread's comm file that mark a thread as one of the app's own threads
     * for renicing.
     */
    public static final Set fsrThreadNames;
    /**
     * Exactly three keys; animOff saves values in this order and animRestore requires three parts.
     */
    public static final List animScaleKeys;
    public static final List tweaks;

    static {
        TweakRunner runner = new TweakRunner();
        fsrThreadNames = SetsKt.setOf(new String[]{"fsr-input", "fsr-focus", "fsr-tts", "fsr-espeak", "fsr-walker", "fsr-fx"});
        animScaleKeys = CollectionsKt.listOf(new String[]{"window_animation_scale", "transition_animation_scale", "animator_duration_scale"});
        // applyAll runs the tweaks in this order; the trailing number in each ShellAction picks
        // its branch in ShellAction.invoke.
        tweaks = CollectionsKt.listOf(new SettingToggle[]{
                new SettingToggle("sz_renice", new ShellAction(runner, TweakRunner.class, "renice", "renice(Landroid/content/Context;)Lcom/bralavan/screenreader/shizuku/Shell$Result;", 3), ShellCommand.joinTasksNice),
                new SettingToggle("sz_appops", ShellCommand.allowBackground, ShellCommand.resetBackground),
                new SettingToggle("sz_idle", ShellCommand.addToWhitelist, ShellCommand.removeFromWhitelist),
                new SettingToggle("sz_refresh", new ShellAction(runner, TweakRunner.class, "refresh", "refresh(Landroid/content/Context;)Lcom/bralavan/screenreader/shizuku/Shell$Result;", 4), ShellCommand.clearDisplayMode),
                new SettingToggle("sz_anim", new ShellAction(runner, TweakRunner.class, "animOff", "animOff(Landroid/content/Context;)Lcom/bralavan/screenreader/shizuku/Shell$Result;", 5), new ShellAction(runner, TweakRunner.class, "animRestore", "animRestore(Landroid/content/Context;)Lcom/bralavan/screenreader/shizuku/Shell$Result;", 0)),
                new SettingToggle("sz_bucket", new ShellAction(runner, TweakRunner.class, "bucket", "bucket(Landroid/content/Context;)Lcom/bralavan/screenreader/shizuku/Shell$Result;", 1), new ShellAction(runner, TweakRunner.class, "bucketRestore", "bucketRestore(Landroid/content/Context;)Lcom/bralavan/screenreader/shizuku/Shell$Result;", 2))});
    }

    /**
     * Thread ids of this process: the main thread plus the app's own named threads.
     */
    public static ArrayList listThreads() {
        int myPid = android.os.Process.myPid();
        // Each entry under /proc/<pid>/task is named by a thread id, and listFiles returns null if
        // the directory cannot be read, which becomes an empty array.
        File[] files = new File("/proc/" + myPid + "/task").listFiles();
        if (files == null) {
            files = new File[0];
        }
        ArrayList threads = new ArrayList<>();
        for (File file : files) {
            // The thread whose id equals the process id is the main thread, and it is kept without
            // reading its name.
            boolean isMain = Intrinsics.areEqual(file.getName(), String.valueOf(myPid));
            String it = "";
            if (!isMain) {
                try {
                    it = StringsKt.trim(FilesKt.readText(new File(file, "comm"), Charsets.UTF_8)).toString();
                } catch (Throwable th) {
                    // thread may have exited
                }
                // A comm file that could not be read leaves the name empty, so that thread is
                // skipped like any unlisted thread.
                if (!fsrThreadNames.contains(it)) {
                    continue;
                }
            }
            threads.add(file);
        }
        ArrayList names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(threads, 10));
        for (File thread : (ArrayList<File>) threads) {
            names.add(thread.getName());
        }
        return names;
    }

    public static boolean isEnabled(String key) {
        // Any stored value other than exactly "0" counts as enabled.
        return !Intrinsics.areEqual(Core.INSTANCE.get(key), "0");
    }

    /**
     * Tries the strongest nice level first and falls back to weaker ones, then to the whole process.
     */
    public static ShellResult renice(Context c) {
        ArrayList threads = listThreads();
        // Tries the levels from strongest to weakest; each attempt renices all listed threads in
        // one command joined with " && ", so any refusal fails the whole level.
        for (final int i : new int[]{-20, -16, -10, -8, -4}) {
            Handler handler = ShizukuShell.mainHandler;
            ShellResult result = ShizukuShell.exec(c, CollectionsKt.joinToString(threads, " && ", "", "", -1, "...", new ReniceCommand(i)));
            if (result == null) {
                // A null result means no shell was available, so no weaker level is tried.
                return null;
            }
            if (result.isSuccess()) {
                // Returns a summary instead of the shell output; for example, a success at -16 on
                // five threads gives "nice -16 on 5 threads".
                return new ShellResult("nice " + i + " on " + threads.size() + " threads", 0);
            }
        }
        Handler handler = ShizukuShell.mainHandler;
        // If every level fails, renices the whole process by pid at -20 and returns that result as
        // it is.
        return ShizukuShell.exec(c, "renice -n -20 -p " + android.os.Process.myPid());
    }

    /**
     * Applies enabled tweaks and undoes disabled ones that were applied before; returns a status per touched tweak.
     */
    public static ArrayList applyAll(Context c) {
        Intrinsics.checkNotNullParameter(c, "c");
        ArrayList statuses = new ArrayList<>();
        for (SettingToggle settingToggle : (List<SettingToggle>) tweaks) {
            boolean enabled = isEnabled(settingToggle.key);
            String key = settingToggle.key;
            Pair status;
            // A disabled tweak is skipped unless its "_applied" flag is "1", so an undo runs only
            // for a tweak applied earlier.
            if (!enabled && !Intrinsics.areEqual(Core.INSTANCE.get(key.concat("_applied")), "1")) {
                status = null;
            } else {
                ShellResult result;
                try {
                    result = (ShellResult) (enabled ? settingToggle.actionFn.invoke(c) : settingToggle.undoAction.invoke(c));
                } catch (Throwable th) {
                    // A thrown action becomes a failed result with exit code -1 and the exception
                    // text as output.
                    result = new ShellResult(th.toString(), -1);
                }
                boolean ok = result != null && result.isSuccess();
                if (ok) {
                    // The flag changes only on success; for example, a failed undo leaves "1", so
                    // applyAll retries the undo next time.
                    Core.INSTANCE.set(key + "_applied", enabled ? "1" : "0");
                }
                String message;
                if (result == null) {
                    message = "no Shizuku";
                } else {
                    String head = ok ? "OK" : "FAILED " + result.exitCode;
                    String output = result.output;
                    // The message is "OK" or "FAILED <code>", followed by at most 120 characters
                    // of trimmed output when that output is not blank.
                    message = head + (!(output == null || StringsKt.isBlank(output)) ? ": ".concat(StringsKt.take(StringsKt.trim(output).toString(), 120)) : "");
                }
                status = new Pair(key, message);
            }
            if (status != null) {
                statuses.add(status);
            }
        }
        return statuses;
    }
}
