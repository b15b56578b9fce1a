/*
 * Callback that does no work itself: each invoke schedules a ServiceStateRunnable on the service's
 * main handler 600 ms later, passing all eight captured values along unchanged, and returns Unit
 * so it fits wherever a no-argument function is expected.
 */
package app.reader;

import com.bralavan.screenreader.service.ReaderService;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DelayedPost extends Lambda implements Function0 {
    public final int count;
    public final List candidates;
    public final long duration;
    public final int index;
    public final float dx;
    public final float dy;
    public final String pkg;
    public final ReaderService service;
    public final TapStyle style;

    public DelayedPost(ReaderService readerService, int n, TapStyle style, String str, List list, float f, float f2, int n2, long l) {
        super(0);
        this.service = readerService;
        this.index = n;
        this.style = style;
        this.pkg = str;
        this.candidates = list;
        this.dx = f;
        this.dy = f2;
        this.count = n2;
        this.duration = l;
    }

    @Override
    public final Object invoke() {
        // A new runnable is built on every invoke, so calling it twice posts two independent
        // delayed runs.
        this.service.mainHandler.postDelayed(new ServiceStateRunnable(this.service, this.index, this.style, this.pkg, this.candidates, this.dx, this.dy, this.count, this.duration), 600L);
        return Unit.INSTANCE;
    }
}
