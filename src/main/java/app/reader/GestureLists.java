/*
 * Holds two fixed, public collections of gesture name strings.
 */
package app.reader;

import kotlin.collections.CollectionsKt;
import app.util.UtilsKt;

import java.util.List;
import java.util.Set;

public abstract class GestureLists {
    /**
     * Ordered list of eight names: the SR_1 to SR_4 quadruple taps, followed by their hold
     * variants.
     */
    public static final List quadrupleTapGestures = CollectionsKt.listOf(new String[]{"SR_1_QUADRUPLE_TAP", "SR_2_QUADRUPLE_TAP", "SR_3_QUADRUPLE_TAP", "SR_4_QUADRUPLE_TAP", "SR_1_QUADRUPLE_TAP_HOLD", "SR_2_QUADRUPLE_TAP_HOLD", "SR_3_QUADRUPLE_TAP_HOLD", "SR_4_QUADRUPLE_TAP_HOLD"});
    /**
     * Despite its name, the set also holds two plain tap-hold names next to the triple-tap
     * entries.
     */
    public static final Set tripleTapGestures = UtilsKt.setOf(new String[]{"SR_1_TRIPLE_TAP", "SR_1_TRIPLE_TAP_HOLD", "SR_2_TAP_HOLD", "SR_4_TAP_HOLD", "SR_4_TRIPLE_TAP_HOLD"});
}
