package app.reader;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.LinearLayout;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.actions.Item;
import app.actions.ItemClickHandler;
import app.actions.SoundSettingsTask;
import app.interop.DispatchRunnable;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Runnable whose kind selects the job; the three captured values have the types that kind casts them to. */
public final class BackgroundTask2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Kind 0 takes (Context, LocationManager, callback), kind 4 (MainActivity, app pairs, callback),
     * kind 6 (engine list, MainActivity, engine row), kind 7 (MainActivity, package, callback) and
     * kind 8 (MainActivity, pack name, file-list task).
     */
    public BackgroundTask2(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                requestLocation((Context) first, (LocationManager) second, (Function1) third);
                break;
            case 4:
                pickApp((MainActivity) first, (List) second, (Function1) third);
                break;
            case 6:
                showEngineRow((ArrayList) first, (MainActivity) second, (LinearLayout) third);
                break;
            case 7:
                listActivities((MainActivity) first, (String) second, (Function1) third);
                break;
            case 8:
                importPack((MainActivity) first, (String) second, (Function0) third);
                break;
            default:
                throw new IllegalStateException("BackgroundTask2 kind " + kind);
        }
    }

    /**
     * Kind 0, posted on LocationHelper's handler: requests one location fix and describes it
     * through cb: getCurrentLocation from API 30 (LocationConsumer), a single update before it
     * (LocationCallback), with a 15 s timeout that falls back to the last known location.
     */
    private static void requestLocation(Context c, LocationManager lm, Function1 cb) {
        AtomicBoolean done = new AtomicBoolean(false);
        // The network provider answers fastest indoors; GPS is asked when it is off.
        String provider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        Location last = null;
        try {
            last = lm.getLastKnownLocation(provider);
        } catch (RuntimeException ignored) {
            // No permission or no such provider: the timeout then reports loc_fail.
        }
        // Unless a fix arrives within 15 s, the timeout describes the last known location, or
        // reports failure when there is none. The shared done flag lets only one path speak.
        PickerTask timeout = new PickerTask(done, c, last, cb, 0);
        Handler handler = LocationHelper.handler();
        handler.postDelayed(timeout, 15000L);
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                ServiceApi.requestLocation(lm, provider, handler::post, new LocationConsumer(done, timeout, c, cb));
            } else {
                lm.requestSingleUpdate(provider, new LocationCallback(done, timeout, c, cb), handler.getLooper());
            }
        } catch (RuntimeException e) {
            // The request was refused (permission revoked, provider gone): answer now.
            handler.removeCallbacks(timeout);
            timeout.run();
        }
    }

    /**
     * Kind 4, on the main thread: lists the launcher apps by label; the picked entry's package
     * name (the first half of its pair) goes to done.
     */
    private static void pickApp(MainActivity activity, List apps, Function1 done) {
        ArrayList labels = new ArrayList(apps.size());
        for (Object app : apps) {
            labels.add(String.valueOf(((Pair) app).getSecond()));
        }
        activity.getUiBuilder().showChoiceDialog(activity.str(R.string.acat_apps), labels, -1, new ItemClickHandler(done, apps, 0));
    }

    /**
     * Kind 6, on the main thread once the speech engine is up: fills engineRow with one row that
     * names the chosen engine (the system default when none is stored or it is not installed) and
     * opens the engine chooser when tapped.
     */
    private static void showEngineRow(ArrayList engines, MainActivity activity, LinearLayout engineRow) {
        String stored = Core.INSTANCE.get("speech_engine");
        String current = activity.str(R.string.rd_engine_default);
        for (Object engine : engines) {
            TextToSpeech.EngineInfo info = (TextToSpeech.EngineInfo) engine;
            if (info.name.equals(stored)) {
                current = info.label;
            }
        }
        engineRow.removeAllViews();
        engineRow.addView(activity.getUiBuilder().createRow(activity.str(R.string.rd_engine), current, new SoundSettingsTask(activity, engines, 1)));
    }

    /**
     * Kind 7, on the activity's executor: lists the activities of pkg (none when the package is
     * not installed) and posts the activity picker, which hands "pkg/class" to done.
     */
    private static void listActivities(MainActivity activity, String pkg, Function1 done) {
        PackageManager pm = activity.getPackageManager();
        ArrayList items = new ArrayList();
        try {
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo a : info.activities) {
                    items.add(new Item(a.name, a.loadLabel(pm).toString(), a.exported));
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // An unknown package lists no activities.
        }
        activity.mainHandler.post(new PickerTask(items, activity, pkg, done, 3));
    }

    /**
     * Kind 8, on the activity's executor: collects the picked sound files, imports them as a new
     * user pack named name and posts the result page. A failure before the import reports no
     * sounds found.
     */
    private static void importPack(MainActivity activity, String name, Function0 filesTask) {
        PackSelection result;
        try {
            List files = (List) filesTask.invoke();
            result = ScreenUtils.INSTANCE.importPack(activity, name, files);
        } catch (Throwable t) {
            Log.w("FSR.Packs", "import " + name, t);
            result = new PackSelection(null, 0, 0);
        }
        activity.mainHandler.post(new DispatchRunnable(result, activity, 11));
    }
}
