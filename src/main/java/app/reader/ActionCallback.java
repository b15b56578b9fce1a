package app.reader;

import android.app.PendingIntent;

import com.bralavan.screenreader.core.Core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Choice callback of the notification-history "read / open" dialog (ActionLambda kind 0). */
public final class ActionCallback extends Lambda implements Function1 {
    public final long uid;
    public final PendingIntent intent;

    public ActionCallback(long uid, PendingIntent intent) {
        super(1);
        this.uid = uid;
        this.intent = intent;
    }

    /** Choice 0 reads the notification through Core; choice 1 opens it with its own intent. */
    @Override
    public final Object invoke(Object choice) {
        if (((Number) choice).intValue() == 0) {
            Core.INSTANCE.call(Core.EV_NOTIF_READ, uid, 0, null);
        } else {
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                // A notification whose app withdrew the intent cannot be opened; it is read instead.
                Core.INSTANCE.call(Core.EV_NOTIF_READ, uid, 0, null);
            }
        }
        return Unit.INSTANCE;
    }
}
