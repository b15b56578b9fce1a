/*
 * Function0 that returns the first constructor argument boxed as an Integer. The second argument
 * is kept as kind, but both branches return the same value.
 */
package app.actions;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class IntValueSupplier extends Lambda implements Function0 {
    public final int kind;
    public final int value;

    public IntValueSupplier(int i, int i2) {
        super(0);
        this.kind = i2;
        this.value = i;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Integer.valueOf(this.value);
            default:
                return Integer.valueOf(this.value);
        }
    }
}
