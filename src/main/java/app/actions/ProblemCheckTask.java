/*
 * Starts one step of a diagnostic check. It wraps its own fields in a DiagnosticCodeCallback, then
 * sends an ActionRunnable to read the status of the sound numbered by mode, on the service's sound
 * handler or, with no service, on the activity's executor. The status then reaches the callback on
 * the main thread through CallbackRunnable.
 */
package app.actions;

import android.view.View;

import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import app.reader.SoundBank;

import java.util.ArrayList;

public final class ProblemCheckTask implements Runnable {
    public final View anchor;

    public final MainActivity activity;

    public final ArrayList problems;

    public final ReaderService rs;

    public final String name;

    /**
     * mode is passed to ActionRunnable as the sound id whose status is read, and also to the
     * callback.
     */
    public final int mode;

    public final SoundBank reader;

    public ProblemCheckTask(int mode, View anchor, ReaderService service, MainActivity activity, SoundBank player, String name, ArrayList problems) {
        this.rs = service;
        this.activity = activity;
        this.problems = problems;
        this.name = name;
        this.mode = mode;
        this.reader = player;
        this.anchor = anchor;
    }

    @Override
    public final void run() {
        int[] groupLabels = MainActivity.navGroupLabels;
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        ArrayList problems = this.problems;
        Intrinsics.checkNotNullParameter(problems, "$problems");
        String name = this.name;
        Intrinsics.checkNotNullParameter(name, "$name");
        View anchor = this.anchor;
        Intrinsics.checkNotNullParameter(anchor, "$anchor");
        DiagnosticCodeCallback diagnosticCodeCallback = new DiagnosticCodeCallback(this.mode, anchor, this.rs, activity, this.reader, name, problems);
        ReaderService readerService = this.rs;
        // With a service, the status comes from the service's own sounds on its sound thread;
        // otherwise the local SoundBank is used, and ActionRunnable reports 7 if that is null too.
        if (readerService != null) {
            readerService.soundHandler.post(new ActionRunnable(readerService, this.mode, activity, diagnosticCodeCallback, 0));
            return;
        }
        // Mode 1 treats the target as a SoundBank, which may be null.
        ActionRunnable actionRunnable = new ActionRunnable(this.reader, this.mode, activity, diagnosticCodeCallback, 1);
        activity.executor.execute(actionRunnable);
    }
}
