/*
 * Receives the final result of one ordered broadcast and reports it once through done, whose type
 * depends on mode. Mode 0 passes only the result code to a one-argument callback; any other mode
 * passes a code and the result data to a two-argument callback. The answered flag is shared with
 * the timeout and the sender's failure path, and whichever sets it first is the only one that
 * reports.
 */
package app.interop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

/**
 * Receives the final result of an ordered broadcast and cancels its timeout.
 */
public final class OrderedResultReceiver extends BroadcastReceiver {

    public final int mode;
    public final Ref.BooleanRef answered;
    public final Runnable timeout;
    /**
     * Stored as Object because its type depends on mode; a mismatch throws ClassCastException only
     * when a result arrives.
     */
    public final Object done;

    public OrderedResultReceiver(Ref.BooleanRef answeredFlag, Runnable timeout, Object done, int mode) {
        super();
        this.mode = mode;
        this.answered = answeredFlag;
        this.timeout = timeout;
        this.done = done;
    }

    @Override
    public final void onReceive(Context ctx, Intent r) {
        switch (mode) {
            case 0: {
                Ref.BooleanRef answered = this.answered;
                if (!answered.element) {
                    answered.element = true;
                    // removeCallbacks only cancels the same Runnable instance that was posted with
                    // postDelayed.
                    InteropHelper.mainHandler.removeCallbacks(timeout);
                    // Mode 0 passes the code unchanged, including 0.
                    Integer code = getResultCode();
                    ((Function1) done).invoke(code);
                }
                return;
            }
            default: {
                Ref.BooleanRef answered = this.answered;
                if (!answered.element) {
                    answered.element = true;
                    InteropHelper.mainHandler.removeCallbacks(timeout);
                    // An untouched result code means no receiver handled the broadcast
                    Integer code = getResultCode() == 0 ? -2 : getResultCode();
                    String resultData = getResultData();
                    ((Function2) done).invoke(code, resultData);
                }
                return;
            }
        }
    }
}
