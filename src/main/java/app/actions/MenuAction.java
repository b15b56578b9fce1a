package app.actions;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Confirm action of the gestures menu; kind 11 ("reset all") resets every gesture to its defaults. */
public final class MenuAction extends Lambda implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public MenuAction(int kind, MainActivity activity) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 11:
                resetAllGestures(activity);
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("MenuAction kind " + kind);
        }
    }

    /**
     * Core lists every gesture that has its own actions, one name per line. Each is reset as the
     * single-gesture reset does (SettingsTask mode 0), then the service state is cleared once and
     * the page is redrawn with the defaults.
     */
    private static void resetAllGestures(MainActivity activity) {
        for (String name : Core.gestureNames().split("\n")) {
            if (!name.isEmpty()) {
                Core.resetGesture(name);
            }
        }
        activity.clearServiceState();
        activity.renderTopScreen();
    }
}
