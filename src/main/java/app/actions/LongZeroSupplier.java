/*
 * Function0 that always returns 0L, used as FocusSpeechController's default delay.
 */
package app.actions;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class LongZeroSupplier extends Lambda implements Function0 {
    public final long value;

    public LongZeroSupplier() {
        super(0);
        this.value = 0L;
    }

    @Override
    public final Object invoke() {
        return Long.valueOf(this.value);
    }
}
