package app.actions;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.reader.ServiceActionTask;
import kotlin.jvm.internal.Lambda;

/**
 * Stores the gesture flag, tells a running service, then runs any pending cancel hook.
 */
public final class GestureToggleTask extends Lambda implements Function0 {
    public final boolean disabled;
    public final MainActivity activity;

    public GestureToggleTask(boolean disabled, MainActivity activity) {
        super(0);
        this.disabled = disabled;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        // The stored flag is the inverse of disabled, so disabled = true saves false.
        Core.INSTANCE.setFlag("own_gestures", this.disabled ^ true);
        ReaderService service = ReaderService.instance;
        if (service != null) {
            // Nothing is posted when no service instance exists; the flag is still saved.
            service.mainHandler.post(new ServiceActionTask(22, service));
        }

        Lambda hook = this.activity.cancelHook;
        if (hook != null) {
            ((Function0) hook).invoke();
        }

        return Unit.INSTANCE;
    }
}
