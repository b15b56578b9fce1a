package app.reader;

/**
 * Every kind runs the stored action. The kind only changes the name used in the null check.
 */
public final class ActionClickListener2 implements android.view.View.OnClickListener {
    public final int kind;
    public final functions.Action action;

    public ActionClickListener2(functions.Action action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (this.kind) {
            case 0:
                functions.Action $onExit = this.action;
                runtime.Checks.checkParam($onExit, "$onExit");
                $onExit.run();
                return;
            default:
                functions.Action $onClick = this.action;
                runtime.Checks.checkParam($onClick, "$onClick");
                $onClick.run();
                return;
        }
    }
}
