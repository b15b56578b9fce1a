/*
 * Kotlin function that, when invoked with a number, schedules a NodeActionTask2 on the service's
 * main handler 250 ms later, carrying the stored time, the stored item list and that number.
 */
package app.reader;

import android.os.Handler;

import com.bralavan.screenreader.service.ReaderService;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Posts a {@link NodeActionTask2} on the service's main handler 250 ms later,
 * passing the value this function is invoked with.
 */
public final class DelayedPostLambda extends Lambda implements Function1 {
    public final ReaderService service;
    public final long time;
    public final List items;

    public DelayedPostLambda(ReaderService service, long time, ArrayList items) {
        super(1);
        this.service = service;
        this.time = time;
        this.items = items;
    }

    @Override
    public final Object invoke(Object p1) {
        // Any Number is accepted; intValue truncates fractions, so 2.9 becomes depth 2.
        final int finalDepth = ((Number) p1).intValue();
        Handler mainHandler = service.mainHandler;
        // This cast cannot fail, because the constructor only accepts an ArrayList.
        ArrayList itemss = (ArrayList) items;
        long timee = time;
        mainHandler.postDelayed(new NodeActionTask2(timee, itemss, finalDepth), 250L);
        return Unit.INSTANCE;
    }
}
