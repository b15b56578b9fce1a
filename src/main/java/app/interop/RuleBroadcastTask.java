/*
 * Holds what one rule-run request needs. When run, it sends the request as an ordered broadcast
 * limited to the target package and to receivers with the link permission, then arms the timeout
 * 2000 ms later on the main handler. The receiver (mode 0), the timeout and the send-failure path
 * share the answered flag, so done receives at most one code.
 */
package app.interop;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import app.reader.ActionListener;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Sends a "run rule" ordered broadcast to the target app and arms the timeout.
 */
public final class RuleBroadcastTask implements java.lang.Runnable {

    public final String target;
    public final long ruleId;
    public final String ruleName;
    public final Context context;
    public final Runnable timeout;
    public final Ref.BooleanRef answered;
    public final Function1 done;

    /**
     * The timeout arrives as a DispatchRunnable and done as an ActionListener; they are stored as
     * Runnable and Function1.
     */
    public RuleBroadcastTask(String target, long ruleId, String ruleName, Context context, DispatchRunnable runnable, Ref.BooleanRef answeredFlag, ActionListener done) {
        this.target = target;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.context = context;
        timeout = runnable;
        answered = answeredFlag;
        this.done = done;
    }

    @Override
    public final void run() {
        try {
            // The rule id is sent as a long extra and the name as a string, together with the
            // sender's package under "from".
            Intent intent = new Intent("com.gesturecommander.app.action.RUN_RULE").setPackage(target).putExtra("rule_id", ruleId)
                    .putExtra("rule_name", ruleName).putExtra("from", context.getPackageName());
            OrderedResultReceiver receiver = new OrderedResultReceiver(answered, timeout, done, 0);
            Handler handler = InteropHelper.mainHandler;
            context.sendOrderedBroadcast(intent, "com.example.permission.LINK", receiver, handler, 0, null, null);
            // The timeout is posted only after a successful send. The receiver later removes this
            // same instance.
            handler.postDelayed(timeout, 2000L);
        } catch (Exception e) {
            Log.w("FSR.Interop", "send", e);
            // A failed send reports code 5, but only if nothing has answered yet.
            if (!answered.element) {
                answered.element = true;
                done.invoke(5);
            }
        }
    }
}
