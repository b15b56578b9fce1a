package app.reader;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.bralavan.screenreader.core.Core;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// Mutes speech while audio is being recorded and the mute_on_mic setting is on.
public final class MicMuteController {
    public final AudioManager audioManager;
    public final Handler handler;
    public final Function1 callback;
    // A single instance, so unregistering removes the same callback that was registered.
    public final RecordingCallback recordingCallback;
    public boolean registered;

    public MicMuteController(Context c, Handler h, ReaderCallback cb) {
        handler = h;
        callback = cb;
        audioManager = c.getSystemService(AudioManager.class);
        recordingCallback = new RecordingCallback(this);
    }

    // Registers the recording callback while mute_on_mic is on and fast_mode is off;
    // otherwise unregisters it and lifts the mute.
    public void syncRecordingCallback() {
        boolean want = Intrinsics.areEqual(Core.INSTANCE.get("mute_on_mic"), "1")
                && Intrinsics.areEqual(Core.INSTANCE.get("fast_mode"), "0");
        if (want) {
            if (!registered) {
                try {
                    audioManager.registerAudioRecordingCallback(recordingCallback, handler);
                    // Set only after a successful registration, so a failed attempt is tried again
                    // on the next sync.
                    registered = true;
                } catch (Throwable th) {
                    Log.w("FSR.Mic", "register", th);
                }
                // Applies the mute for recordings already active when the callback was registered.
                checkRecordings();
            }
            return;
        }
        if (registered) {
            try {
                audioManager.unregisterAudioRecordingCallback(recordingCallback);
            } catch (Throwable ignored) {
            }
        }
        // Cleared even if unregistering threw, so a later sync registers again.
        registered = false;
        // Lifts the mute and notifies only if it was on, so repeated syncs send no duplicate
        // false.
        if (SoundBank.enabled) {
            SoundBank.enabled = false;
            callback.invoke(Boolean.FALSE);
        }
    }

    // Counts the active recordings and updates the mute state.
    public void checkRecordings() {
        if (!registered) {
            if (SoundBank.enabled) {
                SoundBank.enabled = false;
                callback.invoke(Boolean.FALSE);
            }
            return;
        }
        int ext = 0;
        try {
            // If the query throws, the count stays 0 and the mute is lifted.
            ext = audioManager.getActiveRecordingConfigurations().size();
        } catch (Throwable ignored) {
        }
        applyMute(ext);
    }

    // Mutes while recordings are active, unless LightningAssistant holds a service.
    public void applyMute(int ext) {
        boolean setting = Intrinsics.areEqual(Core.INSTANCE.get("mute_on_mic"), "1")
                && ext > 0 && LightningAssistant.service == null;
        // The callback hears only changes of state.
        if (SoundBank.enabled == setting) return;
        SoundBank.enabled = setting;
        callback.invoke(Boolean.valueOf(setting));
    }
}
