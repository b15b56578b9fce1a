/*
 * Delayed step of the sound check. DiagnosticCodeCallback schedules it 900 ms after each result,
 * and run calls MainActivity.announceReportStep with index + 1. It passes on the same anchor,
 * service, SoundBank and problems list, so results keep adding to one list.
 */
package app.actions;

import android.view.View;

import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import app.reader.SoundBank;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class SoundCheckStepTask implements Runnable {

    public final int index;

    public final MainActivity activity;
    public final ArrayList problems;
    public final View anchor;
    public final ReaderService service;
    public final SoundBank host;

    public SoundCheckStepTask(int index, View anchor, ReaderService service, MainActivity activity, SoundBank host, ArrayList problems) {
        this.index = index;
        this.activity = activity;
        this.problems = problems;
        this.anchor = anchor;
        this.service = service;
        this.host = host;
    }

    @Override
    public final void run() {
        MainActivity this$0 = this.activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        ArrayList problems = this.problems;
        Intrinsics.checkNotNullParameter(problems, "$problems");
        View anchor = this.anchor;
        Intrinsics.checkNotNullParameter(anchor, "$anchor");
        // Only activity, problems and anchor are null-checked; service and host pass through as
        // given.
        MainActivity.announceReportStep(index + 1, anchor, service, this$0, host, problems);
    }
}
