package app.reader;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.functions.Function1;

/** Sends the performance report for a trigger key through the share sheet; run on its own thread. */
public final class PerfReportShareTask implements Runnable {
    public final Context context;
    /** Why the report is sent ("manual", "freeze"); it becomes the report's "why". */
    public final String key;
    /** Gets Boolean.TRUE once the share sheet is offered, FALSE when it could not be; may be null. */
    public final Function1 callback;

    public PerfReportShareTask(Context context, String key, Function1 callback) {
        this.context = context;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean sent;
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, "NN performance report (" + key + ")");
            send.putExtra(Intent.EXTRA_TEXT, DiagnosticLog.deviceInfo(context) + "\n\n" + PerfStats.buildReport(key));
            Intent chooser = Intent.createChooser(send, null);
            // context is the application context, which needs NEW_TASK to start an activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            sent = true;
        } catch (Throwable t) {
            sent = false;
        }
        if (callback != null) {
            callback.invoke(Boolean.valueOf(sent));
        }
    }
}
