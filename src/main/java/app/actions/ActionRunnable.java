package app.actions;

import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import app.reader.SoundBank;

/**
 * Reads one sound's status and posts it to the activity's mainHandler, so the listener runs there
 * rather than on this thread. In mode 0 the target is a ReaderService. In any other mode it is an
 * instance of SoundBank or null.
 */
public final class ActionRunnable implements Runnable {
    public final Function1 done;
    public final MainActivity activity;

    public final int soundId;

    public final int mode;

    public final Object target;

    public ActionRunnable(Object target, int soundId, MainActivity activity, DiagnosticCodeCallback diagnosticCodeCallback, int mode) {
        this.mode = mode;
        this.target = target;
        this.soundId = soundId;
        this.activity = activity;
        this.done = diagnosticCodeCallback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                int[] groupLabels = MainActivity.navGroupLabels;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                int status = ((ReaderService) this.target).getSounds().statusOf(this.soundId);
                activity.mainHandler.post(new CallbackRunnable(done, status, 0));
                return;
            }
            default: {
                int[] groupLabels = MainActivity.navGroupLabels;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Function1 done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                SoundBank player = (SoundBank) this.target;
                // A null player reports 7 without any lookup.
                int status = player != null ? player.statusOf(this.soundId) : 7;
                // The mode passed to CallbackRunnable matches this one. Both 0 and 1 invoke the
                // listener.
                activity.mainHandler.post(new CallbackRunnable(done, status, 1));
                return;
            }
        }
    }
}
