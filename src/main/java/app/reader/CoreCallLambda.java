package app.reader;

import com.bralavan.screenreader.core.Core;

public final class CoreCallLambda extends o.f_2 implements n.l_2 {
    public final long handle;

    public CoreCallLambda(long handle) {
        super(1);
        this.handle = handle;
    }

    @Override
    public final Object b(Object p1) {
        // The argument must be a String or the cast throws. It is passed to Core with the stored
        // handle.
        String stringData = (String) p1;
        Core.INSTANCE.call(8, handle, 0, stringData);
        return f.f_2.c;
    }
}
