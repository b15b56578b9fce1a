/*
 * Runnable whose mode picks one of two actions. Mode 0 sends a live-control ordered broadcast to
 * the companion package and then arms a 4-second timeout. Any other mode forwards its arguments to
 * MainActivity.announceReportStep, starting at step 0. In mode 0 the answered flag is shared by
 * the result receiver, the timeout task and the failure path; the first one to set it reports, and
 * the others then stay silent.
 */
package app.interop;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import app.reader.SoundBank;

import java.util.ArrayList;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

/**
 * Runnable shared by several call sites; the mode selects the action to run.
 */
public final class ActionDispatchTask implements java.lang.Runnable {

    /**
     * Selects the branch in run(): 0 is the live-control send, and any other value runs the report
     * step.
     */
    public final int mode;
    /**
     * The meaning of these untyped slots depends on mode, and run() casts them. An argument of the
     * wrong type for the mode fails with ClassCastException when the task runs, not when it is
     * built.
     */
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final Object arg4;
    public final Object arg5;

    /**
     * The int mode is the last constructor argument, although the fields list it first.
     */
    public ActionDispatchTask(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, int i) {
        this.mode = i;
        this.arg1 = obj;
        this.arg2 = obj2;
        this.arg3 = obj3;
        this.arg4 = obj4;
        this.arg5 = obj5;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Send a live-control action to the other app and wait for its answer
                String action = (String) arg1;
                Context c = (Context) arg2;
                Runnable timeout = (Runnable) arg3;
                Ref.BooleanRef answered = (Ref.BooleanRef) arg4;
                Function2 done = (Function2) arg5;
                try {
                    // The intent is limited to one package and carries the sender's package name
                    // under the "from" extra.
                    Intent intent = new Intent(action).setPackage("com.gesturecommander.app")
                            .putExtra("from", c.getPackageName());
                    // Receiver mode 1 reports through the two-argument callback, passing a result
                    // code and the result data.
                    OrderedResultReceiver receiver = new OrderedResultReceiver(answered, timeout, done, 1);
                    Handler handler = InteropHelper.mainHandler;
                    // Only receivers that hold the link permission get the broadcast. The final
                    // result is delivered on the main handler, the same thread that runs the
                    // timeout, so both check the answered flag on one thread.
                    c.sendOrderedBroadcast(intent, "com.example.permission.LINK", receiver, handler, 0, null, null);
                    // If the receiver has not removed it first, the timeout fires after 4000 ms.
                    // If sending throws, this line is never reached, so no timeout is armed.
                    handler.postDelayed(timeout, 4000L);
                } catch (Exception e) {
                    Log.w("FSR.Interop", "live", e);
                    // A failed send reports code 5, but only if no answer has already been
                    // reported.
                    if (!answered.element) {
                        answered.element = true;
                        done.invoke(5, null);
                    }
                }
                return;
            }
            default: {
                MainActivity activity = (MainActivity) arg1;
                ArrayList problems = (ArrayList) arg2;
                View anchor = (View) arg3;
                // Step 0 starts the report announcements; the other arguments are passed through
                // unchanged.
                MainActivity.announceReportStep(0, anchor, (ReaderService) arg4, activity, (SoundBank) arg5, problems);
                return;
            }
        }
    }
}
