/*
 * Function0 that runs one main-screen action, picked by the code given at construction, and
 * returns Unit. Code 0 checks the Shizuku binder and permission, then either requests the
 * permission or toasts a status message. In every case it then posts a ListenStarter 1.5 s later.
 * Codes 1 to 8 do the following, in order: launch the Shizuku app, open the sound import screen,
 * open the folder chooser, open the packs screen, speak a test phrase, open the system TTS
 * settings, open the pron screen and open the rc screen. Any other code opens the notif screen.
 */
package app.actions;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.ShizukuShell;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import rikka.shizuku.Shizuku;

public final class MainActions extends Lambda implements Function0 {
    public final int action;
    public final MainActivity activity;

    public MainActions(int i, MainActivity mainActivity) {
        super(0);
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        Unit done = Unit.INSTANCE;
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0: {
                Handler shellHandler = ShizukuShell.mainHandler;
                boolean alive;
                try {
                    // A ping that throws counts as not running.
                    alive = Shizuku.pingBinder();
                } catch (Throwable unused) {
                    alive = false;
                }
                // Stays false when the status message has to be shown.
                boolean ready = false;
                try {
                    // A dead binder or a pre-v11 server skips the request and falls through to the
                    // status toast.
                    if (alive && !Shizuku.isPreV11()) {
                        if (ShizukuShell.hasShizukuPermission()) {
                            ready = true;
                        } else {
                            // True once the user has refused for good: then the status message
                            // is shown instead of asking again.
                            boolean refused = Shizuku.shouldShowRequestPermissionRationale();
                            if (!refused) {
                                // Transaction 15 with code 4242.
                                Shizuku.requestPermission(MainActivity.SHIZUKU_PERMISSION_CODE);
                                // A sent request counts as handled, so no toast is shown while the
                                // user answers.
                                ready = true;
                            }
                        }
                    }
                } catch (Throwable unused) {
                }
                // An exception leaves ready as it was. If requestPermission threw, ready is still
                // false and the toast is shown.
                if (!ready) {
                    Handler handler = ShizukuShell.mainHandler;
                    Integer status = ShizukuShell.checkShizukuStatus(mainActivity);
                    // A null status falls back to the shz_ready message.
                    int message = status != null ? status.intValue() : R.string.shz_ready;
                    int[] labels = MainActivity.navGroupLabels;
                    mainActivity.toast(mainActivity.str(message));
                }
                // This runs whether or not Shizuku is usable: ListenStarter mode 2 is posted on
                // the activity's main handler after 1500 ms.
                mainActivity.mainHandler.postDelayed(new ListenStarter(2, mainActivity), 1500L);
                return done;
            }
            case 1:
                Intent launchIntentForPackage = mainActivity.getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api");
                Unit launched = null;
                if (launchIntentForPackage != null) {
                    mainActivity.startActivity(launchIntentForPackage);
                    launched = done;
                }
                // launched stays null only when the package manager gives no launch intent for
                // that package.
                if (launched == null) {
                    mainActivity.toast(mainActivity.str(R.string.shz_not_installed));
                }
                return done;
            case 2:
                // -1 is stored in place of an event index. SoundSourceSelector stores a real event
                // index before it opens this same screen.
                mainActivity.pendingSoundSlot = -1;
                mainActivity.pushScreen("import_sounds");
                return done;
            case 3:
                MainActivity.openTreeChooser(mainActivity);
                return done;
            case 4:
                mainActivity.pushScreen("my_packs");
                return done;
            case 5:
                long[] delays = ReaderService.tapDelaysMs;
                // When the reader service is running, the phrase goes through Core. Otherwise the
                // activity's own TextToSpeech is used, and nothing is spoken if that is null too.
                if (ReaderService.instance != null) {
                    int[] labels = MainActivity.navGroupLabels;
                    Core.speak(mainActivity.str(R.string.rd_test_phrase), false, false);
                } else {
                    TextToSpeech textToSpeech = mainActivity.tts;
                    if (textToSpeech != null) {
                        // Queue mode 0 is TextToSpeech.QUEUE_FLUSH, which drops anything already
                        // queued. "t" is the utterance id.
                        textToSpeech.speak(mainActivity.str(R.string.rd_test_phrase), 0, null, "t");
                    }
                }
                return done;
            case 6:
                try {
                    // Any failure to start the settings screen is ignored.
                    mainActivity.startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                } catch (Throwable unused) {
                }
                return done;
            case 7:
                mainActivity.pushScreen("pron");
                return done;
            case 8:
                mainActivity.pushScreen("rc");
                return done;
            default:
                mainActivity.pushScreen("notif");
                return done;
        }
    }
}
