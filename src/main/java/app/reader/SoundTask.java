/*
 * Performs one SoundBank operation chosen by kind: kinds 0 and 2 release the pool, kinds 1, 4 and
 * 5 warm it up, kind 3 reloads, and any other kind plays sound 0. Several kinds share the same
 * action and differ only in the label given to the null check.
 */
package app.reader;

import android.media.SoundPool;

import kotlin.jvm.internal.Intrinsics;

import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

public final class SoundTask implements Runnable {
    public final int kind;
    public final SoundBank sound;

    public SoundTask(SoundBank soundBank, int i) {
        this.kind = i;
        this.sound = soundBank;
    }

    @Override
    public final void run() {
        SoundBank sound = this.sound;
        switch (this.kind) {
            case 0: {
                long[] delays = ReaderService.tapDelaysMs;
                Intrinsics.checkNotNullParameter(sound, "$snd");
                // A failing release is swallowed, so the reference is still cleared below and
                // later code finds no pool rather than a released one.
                try {
                    SoundPool pool = sound.pool;
                    if (pool != null) {
                        pool.release();
                    }
                } catch (Throwable th) {
                }
                try {
                    // Unlike kind 2, this assignment is also guarded; either way the pool ends up
                    // null.
                    sound.pool = null;
                } catch (Throwable th) {
                }
                return;
            }
            case 1: {
                int[] slots = MainActivity.slotIds;
                Intrinsics.checkNotNullParameter(sound, "$it");
                sound.warmUp();
                return;
            }
            case 2: {
                int[] slots = MainActivity.slotIds;
                Intrinsics.checkNotNullParameter(sound, "$s");
                try {
                    SoundPool pool = sound.pool;
                    if (pool != null) {
                        pool.release();
                    }
                } catch (Throwable th) {
                }
                sound.pool = null;
                return;
            }
            case 3: {
                int[] slots = MainActivity.slotIds;
                Intrinsics.checkNotNullParameter(sound, "$n");
                // Reload is the only kind here that rebuilds sounds instead of releasing, warming
                // up or playing them.
                sound.reload();
                return;
            }
            case 4: {
                int[] slots = MainActivity.slotIds;
                Intrinsics.checkNotNullParameter(sound, "$n");
                sound.warmUp();
                return;
            }
            case 5: {
                int[] slots = MainActivity.slotIds;
                Intrinsics.checkNotNullParameter(sound, "$n");
                sound.warmUp();
                return;
            }
            default:
                Intrinsics.checkNotNullParameter(sound, "$n");
                sound.playSound(0, true);
                return;
        }
    }
}
