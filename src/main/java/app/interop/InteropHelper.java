/*
 * Finds which of the two companion packages are installed and sends live-control requests to the
 * full edition. installedApps asks the package manager about each package in a fixed order and
 * returns an InstalledApp for each one it finds. requestLiveToggle checks installation, version
 * and link permission, then posts an ActionDispatchTask to the main handler. That task shares a
 * new answered flag and the callback with a DispatchRunnable mode 1, which serves as its timeout.
 */
package app.interop;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

// Link to the companion app
public abstract class InteropHelper {

    /**
     * A main-looper handler used for sends, results and timeouts, so the answered flag is only
     * touched on the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ── Installed companion apps ────────────────────────────────────

    public static ArrayList<InstalledApp> installedApps(Context c) {
        // The list order is fixed: the full edition comes first, then the lite edition.
        Iterable<String> packages = CollectionsKt.listOf(new String[]{"com.gesturecommander.app", "com.gesturecommander.app.lite"});
        ArrayList<InstalledApp> list = new ArrayList<>();
        for (String pkg : packages) {
            InstalledApp app = null;
            try {
                String versionName = c.getPackageManager().getPackageInfo(pkg, 0).versionName;
                // A missing version name becomes "", so versionName is never null here.
                if (versionName == null) {
                    versionName = "";
                }
                boolean isMax = Objects.equals(pkg, "com.gesturecommander.app");
                app = new InstalledApp(pkg, versionName, isMax);
            } catch (Exception ignored) {}
            if (app != null) {
                list.add(app);
            }
        }
        return list;
    }

    // ── Live control ───────────────────────
    // Sends the action if the app is new enough and holds the link permission;
    // otherwise answers -1 (not installed) or -2 (too old / not linked)

    public static void requestLiveToggle(Context context, String action, long minCode, Function2 callback) {
        PackageInfo pi = null;

        // Any failure to read the package info is treated as not installed.
        try { pi = context.getPackageManager().getPackageInfo("com.gesturecommander.app", 0); } catch (Exception ignored) { }

        if (pi == null) {
            callback.invoke(-1, null);
            return;
        }

        // The long version code exists from API 28; older systems use the int versionCode field.
        long vc = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;

        if (vc >= minCode && context.getPackageManager().checkPermission(
                "com.example.permission.LINK", "com.gesturecommander.app") == PackageManager.PERMISSION_GRANTED) {
            // A fresh flag for each request, so separate requests never block each other's
            // answers.
            Ref.BooleanRef answered = new Ref.BooleanRef();
            DispatchRunnable timeout = new DispatchRunnable(answered, callback, 1);
            mainHandler.post(new ActionDispatchTask(action, context, timeout, answered, callback, 0));
            return;
        }

        // Also reached when the version is too low. For example, version code 41 against a minCode
        // of 42 reports -2.
        callback.invoke(-2, null);
    }
}
