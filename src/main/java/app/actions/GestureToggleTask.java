package app.actions;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import app.basics.Unit;
import app.functions.Action;
import app.reader.ServiceActionTask;
import app.runtime.LambdaBase;

/**
 * Stores the gesture flag, tells a running service, then runs any pending cancel hook.
 */
public final class GestureToggleTask extends LambdaBase implements Action {
    public final boolean disabled;
    public final MainActivity activity;

    public GestureToggleTask(boolean disabled, MainActivity activity) {
        super(0);
        this.disabled = disabled;
        this.activity = activity;
    }

    @Override
    public Object run() {
        // The stored flag is the inverse of disabled, so disabled = true saves false.
        Core.INSTANCE.setFlag("own_gestures", this.disabled ^ true);
        ReaderService service = ReaderService.instance;
        if (service != null) {
            // Nothing is posted when no service instance exists; the flag is still saved.
            service.mainHandler.post(new ServiceActionTask(22, service));
        }

        LambdaBase hook = this.activity.cancelHook;
        if (hook != null) {
            ((Action) hook).run();
        }

        return Unit.INSTANCE;
    }
}
