/*
 * Small activity actions chosen by mode. Mode 1 builds the locale list rows. Mode 0 resets one
 * gesture and announces it. Mode 2 stores a user sound pack and has the service or the activity
 * reload sounds. Any other mode shows a status message. The two constructors differ only in
 * argument order, and both take the mode explicitly.
 */
package app.actions;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntRange;
import kotlin.ranges.IntProgressionIterator;
import app.reader.ServiceActionTask;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Iterator;

public final class SettingsTask extends Lambda implements Function0 {
    public final int mode;
    public final MainActivity activity;
    /**
     * Carries the current locale code, the gesture name, the user pack name or the status text,
     * depending on mode.
     */
    public final String value;

    public SettingsTask(MainActivity activity, String value, int mode) {
        super(0);
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    public SettingsTask(String value, MainActivity activity, int mode) {
        super(0);
        this.mode = mode;
        this.value = value;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        switch (this.mode) {
            case 1: {
                // One entry per supported locale, marking the currently selected one.
                IntRange range = new IntRange(0, 20);
                ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                Iterator iterator = range.iterator();
                while (((IntProgressionIterator) iterator).hasNext()) {
                    int index = ((IntProgressionIterator) iterator).nextInt();
                    int labelId = MainActivity.localeLabelIds[index];
                    Object[] args = new Object[0];
                    MainActivity activity = this.activity;
                    String label = activity.str(labelId, args);
                    String selectedMark;
                    if (Intrinsics.areEqual(MainActivity.localeCodes[index], this.value)) {
                        selectedMark = activity.str(R.string.lang_selected);
                    } else {
                        // Rows that are not the current locale carry null as their second value.
                        selectedMark = null;
                    }

                    list.add(new Pair(label, selectedMark));
                }

                return list;
            }
            case 0: {
                Object[] args = new Object[1];
                final String value = this.value;
                // The gesture is reset in Core first. Service state is cleared next, so the
                // service drops anything built from the old binding. The toast is shown last,
                // using the gesture's title as its format argument.
                Core.resetGesture(value);
                MainActivity activity = this.activity;
                activity.clearServiceState();
                args[0] = activity.titleFor(value);
                activity.toast(activity.str(R.string.gx_reset_done, args));
                return Unit.INSTANCE;
            }
            case 2: {
                // The "user:" prefix separates user packs from the built-in names. A pack named
                // "mine" is stored as "user:mine".
                Core.INSTANCE.set("sound_pack", "user:".concat(this.value));
                ReaderService service = ReaderService.instance;
                if (service != null) {
                    // When the service runs, it reloads on its soundHandler via ServiceActionTask
                    // 25. Without a service, only the activity's caches are reset.
                    service.soundHandler.post(new ServiceActionTask(25, service));
                } else {
                    this.activity.resetServiceCaches();
                }

                this.activity.renderTopScreen();
                return Unit.INSTANCE;
            }
            default: {
                MainActivity activity = this.activity;
                // The dialog title comes from a resource, and value is shown unchanged as the
                // body.
                activity.getUiBuilder().showMessage(activity.str(R.string.eng_status_title), this.value);
                return Unit.INSTANCE;
            }
        }
    }
}
