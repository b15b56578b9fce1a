package app.actions;

import app.functions.Action;
import app.internal.LambdaBase;

/**
 * Default delay provider. Zero makes FocusSpeechController speak at once without posting.
 */
public final class LongZeroSupplier extends LambdaBase implements Action {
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
