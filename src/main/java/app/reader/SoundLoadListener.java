/*
 * Bookkeeping for the SoundPool load results of a SoundBank. Each callback carries a sample id and
 * a status. The id is searched in loadedIds, ttsIds and packIds, and the matching slots are marked
 * loaded or failed. A failed loadedIds sound gets one reload from a converted WAV copy. On success
 * the listener also plays an event requested before its sound was ready, triggers warm-up for the
 * warm-up sample, and retries a pending event code.
 */
package app.reader;

import android.media.SoundPool;
import android.os.SystemClock;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final SoundBank owner;
    public final SoundPool pool;

    public SoundLoadListener(SoundBank soundBank, SoundPool soundPool) {
        this.owner = soundBank;
        this.pool = soundPool;
    }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int n, int i) {
        SoundBank soundBank = this.owner;
        SoundPool soundPool2 = this.pool;
        Intrinsics.checkNotNullParameter(soundBank, "this$0");
        boolean z = false;
        // A non-zero status means the load failed; 0 means success.
        if (i != 0) {
            int i2 = 0;
            int length = soundBank.loadedIds.length;
            String[] strArr;
            while (true) {
                strArr = SoundBank.EVENT_NAMES;
                if (i2 >= length) {
                    break;
                }
                if (soundBank.loadedIds[i2] == n) {
                    soundBank.failed[i2] = true;
                    Log.w("FSR.Sounds", "load failed " + strArr[i2] + " status=" + i);
                    // Retry once from a converted copy of the tone file
                    File toneFile = soundBank.toneFile(i2);
                    File safeWav = toneFile != null ? soundBank.toSafeWav(toneFile) : null;
                    // ttsReady is set before reloading, so a second failure of the converted copy
                    // does not start another reload. The new sample id replaces the old one in
                    // loadedIds, so the new callback finds this slot.
                    if (safeWav != null && !soundBank.ttsReady[i2]) {
                        soundBank.ttsReady[i2] = true;
                        try {
                            soundBank.loadedIds[i2] = soundPool2.load(safeWav.getAbsolutePath(), 1);
                        } catch (Throwable th) {
                        }
                    }
                }
                i2++;
            }
            int length2 = soundBank.ttsIds.length;
            for (int i3 = 0; i3 < length2; i3++) {
                if (soundBank.ttsIds[i3] == n) {
                    // EVENT_NAMES is indexed with the ttsIds position, so ttsIds must be no longer
                    // than EVENT_NAMES.
                    Log.w("FSR.Sounds", "tone load failed " + strArr[i3] + " status=" + i);
                }
            }
            int length3 = soundBank.packIds.length;
            for (int i4 = 0; i4 < length3; i4++) {
                if (soundBank.packIds[i4] == n) {
                    Log.w("FSR.Sounds", "pack load failed " + SoundBank.PACK_NAMES[i4] + " status=" + i);
                }
            }
            return;
        }
        int length4 = soundBank.loadedIds.length;
        for (int i5 = 0; i5 < length4; i5++) {
            if (soundBank.loadedIds[i5] == n) {
                soundBank.loaded[i5] = true;
                // lastEvent names a slot that was asked to play before it was ready. It is cleared
                // either way, but the sound plays only if the request is under 2500 ms old. Queued
                // at 1000 and loaded at 3000 gives 2000 and plays; loaded at 4000 gives 3000 and
                // is dropped.
                if (i5 == soundBank.lastEvent) {
                    soundBank.lastEvent = -1;
                    if (SystemClock.uptimeMillis() - soundBank.lastQueuedTime < 2500) {
                        try {
                            float f = soundBank.volumes[i5];
                            // Uses the same volume on both channels, priority 1, no loop and
                            // normal rate; the stream id is kept in lastStreamId.
                            soundBank.lastStreamId = soundPool2.play(n, f, f, 1, 0, 1.0f);
                        } catch (Throwable th2) {
                        }
                    }
                }
            }
        }
        int length5 = soundBank.ttsIds.length;
        for (int i6 = 0; i6 < length5; i6++) {
            if (soundBank.ttsIds[i6] == n) {
                soundBank.hasFallback[i6] = true;
            }
        }
        int length6 = soundBank.packIds.length;
        for (int i7 = 0; i7 < length6; i7++) {
            if (soundBank.packIds[i7] == n) {
                soundBank.packLoaded[i7] = true;
            }
        }
        if (n == soundBank.warmSoundId) {
            soundBank.warmed = true;
            soundBank.warmUp();
        }
        int i8 = soundBank.pendingEvent;
        if (i8 != -1) {
            // A pending code is dropped if more than 1500 ms have passed since lastRetryTime.
            // Otherwise it is kept until tryPlayCode succeeds, so each later load callback tries
            // it again.
            if (SystemClock.uptimeMillis() - soundBank.lastRetryTime > 1500) {
                soundBank.pendingEvent = -1;
                return;
            }
            if (soundBank.tryPlayCode(i8)) {
                z = true;
            }
            if (z) {
                soundBank.pendingEvent = -1;
            }
        }
    }
}
