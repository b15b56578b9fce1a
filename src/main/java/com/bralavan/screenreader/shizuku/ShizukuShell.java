/*
 * Runs shell commands through a Shizuku user service. exec first checks that Shizuku is usable. If
 * no service is cached, it posts a DeferredTask holding a latch to the main thread and waits. It
 * then calls the service and turns the returned Bundle into a ShellResult. Each call cancels
 * unbindTask and reschedules it 120 seconds later, so back-to-back commands reuse one binding.
 */
package com.bralavan.screenreader.shizuku;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.content.pm.PackageManager;

import com.bralavan.screenreader.lite.R;

import kotlin.text.StringsKt;
import rikka.shizuku.Shizuku;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ShizukuShell {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final CleanupTask unbindTask = new CleanupTask(0);
    /**
     * createServiceArgs builds its ComponentName from this field, so the field is empty until exec
     * has run once.
     */
    public static String packageName = "";
    public static volatile CountDownLatch bindLatch;
    public static volatile IShellService shellService;
    public static final ShellServiceConnection serviceConnection = new ShellServiceConnection();

    public static Shizuku.UserServiceArgs createServiceArgs() {
        ComponentName componentName = new ComponentName(packageName, ShellService.class.getName());
        Shizuku.UserServiceArgs args = new Shizuku.UserServiceArgs(componentName);
        args.daemon(false);
        args.processNameSuffix("shell");
        args.tag("fsr_shell");
        args.debuggable(false);
        args.version(1);
        return args;
    }

    /**
     * Returns null when checkShizukuStatus reports a problem, when no service appears within 10
     * seconds, or when the call throws. It blocks while waiting, so it must not run on the main
     * thread, where the posted task could not run until the wait ended.
     */
    public static ShellResult exec(Context c, String cmd) {
        ShellResult result = null;
        if (checkShizukuStatus(c) == null) {
            String packageName2 = c.getPackageName();
            packageName = packageName2;
            mainHandler.removeCallbacks(unbindTask);
            IShellService service = shellService;
            if (service == null) {
                // A fresh latch is made for each attempt and published through bindLatch before
                // the task is posted.
                CountDownLatch latch = new CountDownLatch(1);
                bindLatch = latch;
                mainHandler.post(new DeferredTask(1, latch));
                try {
                    // The result of await is ignored. Whether a service arrived is judged only by
                    // reading shellService below.
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }
                service = shellService;
                if (service == null) {
                    // A bind that finishes late is still released.
                    mainHandler.postDelayed(unbindTask, 120000);
                    return null;
                }
            }
            try {
                Bundle response = service.exec(cmd, 8000);
                // A missing code reads as -1, and missing output reads as an empty string.
                int code = response.getInt(ShellService.K_CODE, -1);
                String out = response.getString(ShellService.K_OUT);
                if (out == null) {
                    out = "";
                }
                result = new ShellResult(out, code);
            } catch (Throwable th) {
                try {
                    // Dropping the cached service makes the next exec bind again instead of
                    // reusing the one that failed.
                    shellService = null;
                } finally {
                    mainHandler.postDelayed(unbindTask, 120000);
                }
                return null;
            }
            mainHandler.postDelayed(unbindTask, 120000);
        }
        return result;
    }

    /**
     * Returns false when the binder ping fails or throws, when the server is pre-v11, or when the
     * permission check throws.
     */
    public static boolean hasShizukuPermission() {
        boolean alive;
        try {
            alive = Shizuku.pingBinder();
        } catch (Throwable t) {
            alive = false;
        }
        try {
            if (!alive) {
                return false;
            }
            if (Shizuku.isPreV11()) {
                return false;
            }
            return Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t2) {
            return false;
        }
    }

    /**
     * Returns null when Shizuku can be used, otherwise a string resource id for the first problem
     * found. The package lookup throwing means not installed. After that the checks are not
     * running, too old, then lacking permission, and any other failure counts as not running.
     */
    public static Integer checkShizukuStatus(Context c) {
        try {
            c.getPackageManager().getPackageInfo("moe.shizuku.privileged.api", 0);
            try {
                if (!Shizuku.pingBinder()) {
                    return Integer.valueOf(R.string.shz_not_running);
                }
                if (Shizuku.isPreV11()) {
                    return Integer.valueOf(R.string.shz_too_old);
                }
                if (!hasShizukuPermission()) {
                    return Integer.valueOf(R.string.shz_need_permission);
                }
                return null;
            } catch (Throwable th) {
                return Integer.valueOf(R.string.shz_not_running);
            }
        } catch (Exception e) {
            return Integer.valueOf(R.string.shz_not_installed);
        }
    }

    /**
     * Wraps str in single quotes for a POSIX shell and turns each quote inside it into '\'', so
     * it's becomes 'it'\''s'.
     */
    public static String quote(String str) {
        return '\'' + StringsKt.replace(str, "'", "'\\''", false) + '\'';
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
