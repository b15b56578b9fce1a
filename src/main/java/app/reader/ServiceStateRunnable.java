/*
 * Deferred step of an OCR tap check. It carries everything captured when it was scheduled. When
 * run, it starts a picture comparison with an OcrTapCheck, but only if the service's ocrTapCounter
 * still holds the generation this runnable was created with. Any later change to that counter
 * turns this runnable into a no-op, so stale checks are dropped.
 */
package app.reader;

import com.bralavan.screenreader.service.ReaderService;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class ServiceStateRunnable implements Runnable {
    public final ReaderService service;
    public final int generation;
    public final TapStyle state;
    public final String pkg;
    public final List order;
    public final float x;
    public final float y;
    public final int flags;
    public final long timeMs;

    public ServiceStateRunnable(ReaderService service, int generation, TapStyle state, String pkg, List order,
                                float x, float y, int flags, long timeMs) {
        this.service = service;
        this.generation = generation;
        this.state = state;
        this.pkg = pkg;
        this.order = order;
        this.x = x;
        this.y = y;
        this.flags = flags;
        this.timeMs = timeMs;
    }

    @Override
    public final void run() {
        ReaderService service = this.service;
        Intrinsics.checkNotNullParameter(service, "this$0");
        TapStyle st = this.state;
        Intrinsics.checkNotNullParameter(st, "$st");
        String pkg = this.pkg;
        Intrinsics.checkNotNullParameter(pkg, "$pkg");
        List order = this.order;
        Intrinsics.checkNotNullParameter(order, "$order");
        GenerationHolder holder = service.ocrTapCounter;
        int generation = this.generation;
        // On a mismatch, the method exits without comparing. Because the field is volatile, the
        // read sees the latest value written from any thread.
        if (generation == holder.generation) {
            OcrTapCheck check = new OcrTapCheck(service, generation, st, pkg, order, x, y, flags, timeMs);
            // comparePicture receives the same generation with 0, and the check carries every
            // captured value forward.
            service.comparePicture(generation, 0, check);
        }
    }
}
