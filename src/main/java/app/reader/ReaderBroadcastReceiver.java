/*
 * Dispatches broadcasts by kind. Kind 0 takes debug commands for a ReaderService, kind 1 re-primes
 * the speech engine and refreshes the screen size, and every other kind tracks screen, unlock and
 * power events for a DeviceStateMonitor. target is cast to the class each kind expects, so kind
 * and target must be paired correctly when the receiver is built.
 */
package app.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.CleanupTask;
import kotlin.jvm.internal.Intrinsics;

public final class ReaderBroadcastReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public ReaderBroadcastReceiver(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(context, "c");
                Intrinsics.checkNotNullParameter(intent, "i");
                // The checks run in a fixed order. A speechlog extra only toggles logging, a
                // positive gesture extra only replays that gesture, and an intent with neither
                // starts an OCR scan of the region string shown.
                if (intent.hasExtra("speechlog")) {
                    ((ReaderService)this.target).speechLogEnabled = intent.getBooleanExtra("speechlog", false);
                    Log.i("FSR.Debug", "speech log " + ((ReaderService)this.target).speechLogEnabled);
                    return;
                }
                int gesture = intent.getIntExtra("gesture", 0);
                if (gesture > 0) {
                    Log.i("FSR.Debug", "debug gesture " + gesture);
                    ReaderService service = (ReaderService)this.target;
                    long[] tapDelays = ReaderService.tapDelaysMs;
                    service.onSystemGesture(gesture);
                    return;
                }
                ReaderService svc = (ReaderService)this.target;
                svc.getOcr();
                ((ReaderService)this.target).getOcr().scanRegion(0, 0L, "0 0 100000 100000");
                return;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(context, "c");
                Intrinsics.checkNotNullParameter(intent, "i");
                ReaderService service = (ReaderService)this.target;
                SpeechController speech = service.getSpeech();
                TextToSpeech tts = speech.tts;
                // Priming happens only when an engine is present, ready and idle, so ongoing
                // speech is left alone. Any failure is swallowed so that updateScreenSize still
                // runs.
                if (tts != null && speech.engineReady && !speech.isSpeaking()) {
                    try {
                        speech.primeEngine(tts, 1);
                    } catch (Throwable ignored) {
                    }
                }
                service.updateScreenSize();
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(context, "ctx");
                Intrinsics.checkNotNullParameter(intent, "i");
                String action = intent.getAction();
                // A null action skips the switch but still reaches updateKeyguardState below.
                if (action != null) {
                    boolean secure;
                    switch (action) {
                        case "android.intent.action.SCREEN_ON": {
                            DeviceStateMonitor monitor = (DeviceStateMonitor)this.target;
                            // Removing gestureCallback cancels the one that SCREEN_OFF posts with
                            // a 700 ms delay. That callback therefore runs only if the screen
                            // stays off that long.
                            monitor.mainHandler.removeCallbacks(monitor.gestureCallback);
                            long[] tapDelays = ReaderService.tapDelaysMs;
                            ReaderService svc = ReaderService.instance;
                            if (svc != null) {
                                // Audio settings are reapplied only while both a service instance
                                // and its keepAlive exist.
                                KeepAliveAudio keepAlive = svc.keepAlive;
                                if (keepAlive != null) {
                                    keepAlive.applyAudioSettings(svc);
                                }
                            }
                            DeviceStateMonitor.replaySound((DeviceStateMonitor)this.target, 38);
                            break;
                        }
                        case "android.intent.action.USER_PRESENT":
                            ((DeviceStateMonitor)this.target).sensorEnabled = false;
                            DeviceStateMonitor.playSound(39, false);
                            break;
                        case "android.intent.action.BATTERY_CHANGED": {
                            int state = intent.getIntExtra("plugged", 0);
                            // Any non-zero plugged value counts as connected, so state 6 is set to
                            // 1 or 0.
                            Core.setState(6, state != 0 ? 1 : 0, null);
                            // secure is true only when the status extra is 5 and the device is
                            // plugged in.
                            if (intent.getIntExtra("status", 0) == 5 && state != 0) {
                                secure = true;
                            } else {
                                secure = false;
                            }
                            // Sound 69 plays only on a change from a stored FALSE to true. A
                            // stored null plays nothing, and the new value is stored in every
                            // case.
                            if (secure && Intrinsics.areEqual(((DeviceStateMonitor)this.target).lastKeyguardSecure, Boolean.FALSE)) {
                                long[] tapDelays = ReaderService.tapDelaysMs;
                                ReaderService svc = ReaderService.instance;
                                if (svc != null) {
                                    svc.getSounds().play(69);
                                }
                            }
                            ((DeviceStateMonitor)this.target).lastKeyguardSecure = secure;
                            break;
                        }
                        case "android.intent.action.ACTION_POWER_DISCONNECTED":
                            Core.setState(6, 0, null);
                            DeviceStateMonitor.replaySound((DeviceStateMonitor)this.target, 30);
                            break;
                        case "android.intent.action.ACTION_POWER_CONNECTED":
                            Core.setState(6, 1, null);
                            DeviceStateMonitor.replaySound((DeviceStateMonitor)this.target, 29);
                            break;
                        case "android.intent.action.BATTERY_LOW":
                            DeviceStateMonitor.replaySound((DeviceStateMonitor)this.target, 31);
                            break;
                        case "android.intent.action.SCREEN_OFF": {
                            ((DeviceStateMonitor)this.target).getClass();
                            DeviceStateMonitor.playSound(37, true);
                            DeviceStateMonitor monitor = (DeviceStateMonitor)this.target;
                            monitor.mainHandler.postDelayed(monitor.gestureCallback, 700L);
                            break;
                        }
                        default:
                            break;
                    }
                }
                ((DeviceStateMonitor)this.target).updateKeyguardState();
                if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.SCREEN_OFF")) {
                    ((DeviceStateMonitor)this.target).mainHandler.postDelayed(new CleanupTask(1), 1200L);
                }
                return;
            }
        }
    }
}
