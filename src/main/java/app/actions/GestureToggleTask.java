/*
 * Runnable callback that flips the stored "own_gestures" setting, tells a running ReaderService
 * about the change, and then fires the activity's cancel hook. The steps run in that order: flag
 * write, service notification, hook.
 */
package app.actions;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.reader.ServiceActionTask;
import kotlin.jvm.internal.Lambda;

public final class GestureToggleTask extends Lambda implements Function0 {
    public final boolean wasEnabled;
    public final MainActivity activity;

    public GestureToggleTask(boolean wasEnabled, MainActivity activity) {
        super(0);
        this.wasEnabled = wasEnabled;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        // The flag is switched to the other state: wasEnabled = true saves false.
        Core.INSTANCE.setFlag("own_gestures", this.wasEnabled ^ true);
        // ReaderService.instance is null when the service is not running. In that case nothing is
        // posted, and the stored flag is only picked up later by whatever reads it. Otherwise the
        // action runs on the service's mainHandler rather than on the caller's thread.
        ReaderService service = ReaderService.instance;
        if (service != null) {
            service.mainHandler.post(new ServiceActionTask(22, service));
        }

        // cancelHook is optional. It is invoked only after the flag and the service post, so the
        // hook sees the new setting.
        Lambda hook = this.activity.cancelHook;
        if (hook != null) {
            ((Function0) hook).invoke();
        }

        return Unit.INSTANCE;
    }
}
