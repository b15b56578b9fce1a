/*
 * One-argument Kotlin function that sends the string it receives, with the stored handle and a
 * zero argument, to Core as an EV_LABEL_SET call, then returns Unit.
 */
package app.reader;

import com.bralavan.screenreader.core.Core;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class CoreCallLambda extends Lambda implements Function1 {
    public final long handle;

    public CoreCallLambda(long handle) {
        super(1);
        this.handle = handle;
    }

    @Override
    public final Object invoke(Object p1) {
        String stringData = (String) p1;
        Core.INSTANCE.call(Core.EV_LABEL_SET, handle, 0, stringData);
        return Unit.INSTANCE;
    }
}
