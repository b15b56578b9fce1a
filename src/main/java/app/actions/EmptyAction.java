/*
 * A zero-argument function that does nothing and returns Unit. The two shared instances differ
 * only in kind, and both branches of invoke return the same value.
 */
package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class EmptyAction extends Lambda implements Function0 {
    public static final EmptyAction NOOP = new EmptyAction(0, 0);
    public static final EmptyAction NOOP_ALT = new EmptyAction(0, 1);
    public final int kind;

    public EmptyAction(int i, int i2) {
        // The first argument goes to Lambda as the arity, which is 0 for both shared instances.
        super(i);
        this.kind = i2;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch(this.kind) {
            case 0:
                return Unit.INSTANCE;
            default:
                return Unit.INSTANCE;
        }
    }
}
