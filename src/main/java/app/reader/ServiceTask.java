/*
 * Runs one small service job, chosen by kind and driven by a single int arg: a vibration, a sound,
 * releasing a node id, or running a gesture.
 */
package app.reader;

import android.os.VibrationEffect;
import android.os.Vibrator;

import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;
import app.util.UtilsKt;

public final class ServiceTask implements Runnable {
    public final int kind;
    public final ReaderService service;
    public final int arg;

    /**
     * The second argument is the value and the third picks the job.
     */
    public ServiceTask(ReaderService readerService, int i, int i2) {
        this.kind = i2;
        this.service = readerService;
        this.arg = i;
    }

    @Override
    public final void run() {
        int i = this.arg;
        ReaderService readerService = this.service;
        switch (this.kind) {
            case 0:
                long[] jArr = ReaderService.tapDelaysMs;
                try {
                    Vibrator vibrator = readerService.vibrator;
                    if (vibrator != null) {
                        // Vibrates for arg milliseconds, passed through coerceIn with bounds 5 and
                        // 2000. With no vibrator, or on any error, nothing happens.
                        vibrator.vibrate(VibrationEffect.createOneShot(UtilsKt.coerceIn(i, 5L, 2000L), VibrationEffect.DEFAULT_AMPLITUDE));
                        return;
                    }
                    return;
                } catch (Throwable unused) {
                    return;
                }
            case 1:
                long[] jArr2 = ReaderService.tapDelaysMs;
                // Kinds 1, 5 and 7 reset the sound player before playing arg, while kind 6 plays
                // without the reset.
                readerService.getSounds().reset();
                readerService.getSounds().playSound(i, false);
                return;
            case 2:
                long[] jArr3 = ReaderService.tapDelaysMs;
                Integer boxInt = Integer.valueOf(i);
                // Only ids still recorded in holds.ids are released. Because the id is removed
                // first, a second task for the same id does nothing.
                if (readerService.holds.ids.remove(boxInt)) {
                    readerService.releaseNode(i);
                    return;
                }
                return;
            case 3:
                long[] jArr4 = ReaderService.tapDelaysMs;
                // Kinds 3 and 4 release the node without checking holds.ids.
                readerService.releaseNode(i);
                return;
            case 4:
                long[] jArr5 = ReaderService.tapDelaysMs;
                readerService.releaseNode(i);
                return;
            case 5:
                long[] jArr6 = ReaderService.tapDelaysMs;
                readerService.getSounds().reset();
                readerService.getSounds().playSound(i, false);
                return;
            case 6:
                long[] jArr7 = ReaderService.tapDelaysMs;
                readerService.getSounds().playSound(i, false);
                return;
            case 7:
                long[] jArr8 = ReaderService.tapDelaysMs;
                readerService.getSounds().reset();
                readerService.getSounds().playSound(i, false);
                return;
            case 8:
                long[] jArr9 = ReaderService.tapDelaysMs;
                // Kind 8 adds 1000 to the gesture id before running it, while kind 9 uses arg as
                // is.
                readerService.runOwnGesture(i + 1000);
                return;
            case 9:
                long[] jArr10 = ReaderService.tapDelaysMs;
                readerService.runOwnGesture(i);
                return;
            default:
                int[] ids = MainActivity.ids;
                // Any other kind plays arg through the one-argument playSound.
                readerService.getSounds().playSound(i);
                return;
        }
    }
}
