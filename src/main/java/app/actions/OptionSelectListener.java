/*
 * Single-argument callback for choice dialogs. It receives the chosen row index as a boxed Number
 * and acts on the matching element of list according to mode. Mode 0 opens an actions dialog for
 * the chosen string. The other modes store the chosen value in Core under a fixed key and then
 * redraw the activity's top screen, some after first notifying the service.
 */
package app.actions;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.List;

public final class OptionSelectListener extends Lambda implements Function1 {
    /**
     * 0 means actions dialog, 1 practice timeout, 2 sound channel; any other value means speech
     * engine. SoundSettingsTask uses 3 for the engine chooser.
     */
    public final int mode;
    public final List list;
    public final MainActivity activity;

    public OptionSelectListener(List list, MainActivity activity, int mode) {
        super(1);
        this.mode = mode;
        this.list = list;
        this.activity = activity;
    }

    /**
     * Shorthand that always builds a mode 0 listener.
     */
    public OptionSelectListener(MainActivity activity, ArrayList list) {
        super(1);
        this.mode = 0;
        this.activity = activity;
        this.list = list;
    }

    @Override
    public Object invoke(Object index) {
        switch (this.mode) {
            case 0: {
                int position = ((Number) index).intValue();
                String item = (String) this.list.get(position);
                MainActivity.showActionsDialog(this.activity, item);
                return Unit.INSTANCE;
            }
            case 1: {
                int position = ((Number) index).intValue();
                // The list holds numbers in this mode. The integer is stored as its decimal
                // string, so choosing 5 saves "5".
                Core.INSTANCE.set("practice_timeout_min", String.valueOf(((Number) this.list.get(position)).intValue()));
                this.activity.renderTopScreen();
                return Unit.INSTANCE;
            }
            case 2: {
                int position = ((Number) index).intValue();
                Core.INSTANCE.set("sound_channel", (String) this.list.get(position));
                MainActivity activity = this.activity;
                // The service is notified before the screen redraw, so the new channel is applied
                // before the UI reflects it.
                MainActivity.postServiceUpdate(activity);
                activity.renderTopScreen();
                return Unit.INSTANCE;
            }
            default: {
                int position = ((Number) index).intValue();
                Core core = Core.INSTANCE;
                Object engine = this.list.get(position);
                // For the engine chooser the list's first entry is "", so picking the default row
                // stores an empty engine name.
                core.set("speech_engine", (String) engine);
                MainActivity activity = this.activity;
                MainActivity.flushServiceOutput(activity);
                activity.renderTopScreen();
                return Unit.INSTANCE;
            }
        }
    }
}
