/*
 * Hands a value produced on a worker thread back to whoever needs it. ActionRunnable reads a sound
 * status and posts one of these to the activity's main handler, so the listener runs on that
 * handler's thread. The remaining mode instead asks a SoundBank to play the stored number. Every
 * field is final and set in the constructor, so an instance carries one fixed value.
 */
package app.actions;

import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import app.reader.SoundBank;

/**
 * Modes 0 and 1 hand value to a Function1, and any other mode plays value as a sound. target
 * must match the mode, or the cast throws ClassCastException.
 */
public final class CallbackRunnable implements Runnable {
    public final Object target;
    public final int value;

    public CallbackRunnable(Object target, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    public final int mode;

    @Override
    public final void run() {
        int value = this.value;
        Object target = this.target;
        switch (this.mode) {
            case 0: {
                int[] groupLabels = MainActivity.navGroupLabels;
                // Cases 0 and 1 do the same work; the mode only records which ActionRunnable
                // branch produced the status.
                Function1 listener = (Function1) target;
                Intrinsics.checkNotNullParameter(listener, "$done");
                // The int is boxed to an Integer because Function1 takes an Object argument.
                listener.invoke(value);
                return;
            }
            case 1: {
                int[] groupLabels = MainActivity.navGroupLabels;
                Function1 listener = (Function1) target;
                Intrinsics.checkNotNullParameter(listener, "$done");
                listener.invoke(value);
                return;
            }
            default: {
                int[] groupLabels = MainActivity.navGroupLabels;
                SoundBank player = (SoundBank) target;
                Intrinsics.checkNotNullParameter(player, "$n");
                player.playSound(value, true);
                return;
            }
        }
    }
}
