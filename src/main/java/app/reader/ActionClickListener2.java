/*
 * Runs a stored no-argument Kotlin function when a view is clicked. The kind value picks a branch,
 * but both branches null-check the function and invoke it the same way, so kind only changes the
 * parameter name reported if the function is null.
 */
package app.reader;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener2 implements android.view.View.OnClickListener {
    public final int kind;
    public final Function0 action;

    public ActionClickListener2(Function0 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (this.kind) {
            case 0:
                Function0 $onExit = this.action;
                Intrinsics.checkNotNullParameter($onExit, "$onExit");
                $onExit.invoke();
                return;
            default:
                Function0 $onClick = this.action;
                Intrinsics.checkNotNullParameter($onClick, "$onClick");
                $onClick.invoke();
                return;
        }
    }
}
