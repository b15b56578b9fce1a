/*
 * Maps each TapStyle to the stroke sequence used to perform it, and lists all four styles.
 */
package app.reader;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.util.List;

public abstract class StrokePatterns {
    public static final List allStyles = CollectionsKt.listOf(new TapStyle[]{TapStyle.TAP, TapStyle.LONG, TapStyle.MOVE, TapStyle.DOUBLE});

    public static List strokesFor(TapStyle tapStyle) {
        Intrinsics.checkNotNullParameter(tapStyle, "s");
        // Branches on the ordinal, so these cases follow TapStyle's declaration order; reordering
        // the enum would swap the patterns.
        int ordinal = tapStyle.ordinal();
        if (ordinal == 0) {
            return CollectionsKt.listOf(new Stroke(0L, 90L, 0.0f, 0.0f, false));
        }
        if (ordinal == 1) {
            return CollectionsKt.listOf(new Stroke(0L, 300L, 0.0f, 0.0f, false));
        }
        if (ordinal == 2) {
            // MOVE is a 40 ms stroke moving by (2, 1) and marked continuing, followed by a 100 ms
            // still stroke.
            return CollectionsKt.listOf(new Stroke[]{new Stroke(0L, 40L, 2.0f, 1.0f, true), new Stroke(0L, 100L, 0.0f, 0.0f, false)});
        }
        if (ordinal == 3) {
            // DOUBLE is two 70 ms strokes, the second starting at 220 ms, which leaves a 150 ms
            // gap.
            return CollectionsKt.listOf(new Stroke[]{new Stroke(0L, 70L, 0.0f, 0.0f, false), new Stroke(220L, 70L, 0.0f, 0.0f, false)});
        }
        throw new NoWhenBranchMatchedException();
    }
}
