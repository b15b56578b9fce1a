/*
 * Applies a row chosen in a notification-mode picker to one app. It loads the per-app map through
 * ReaderSettings, updates the entry for pkg, writes the JSON back to Core under notif_apps and
 * redraws the top screen. Mode 0 serves the picker built by NotifModePickerTask, whose extra final
 * row removes the override; the other mode always stores a mode.
 */
package app.actions;

import com.bralavan.screenreader.core.Core;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class NotifAppSetter extends Lambda implements Function1 {
    public final ReaderSettings settings;

    public final int mode;

    public final String pkg;

    public NotifAppSetter(ReaderSettings readerSettings, String pkg, int mode) {
        super(1);
        this.mode = mode;
        this.settings = readerSettings;
        this.pkg = pkg;
    }

    @Override
    public final Object invoke(Object obj) {
        // The chosen row index is used directly as an index into notifyModes, so in the default
        // mode it must lie within that list.
        int intValue = ((Number) obj).intValue();
        try {
            String pkg = this.pkg;
            ReaderSettings readerSettings = this.settings;
            switch (this.mode) {
                case 0: {
                    String[] granularityNames = ReaderSettings.GRANULARITY_NAMES;
                    // Throws NullPointerException here when settings is null, before anything is
                    // loaded.
                    readerSettings.getClass();
                    JSONObject map = ReaderSettings.loadNotifApps();
                    // The last choice removes the per-app override.
                    if (intValue == 4) {
                        map.remove(pkg);
                    } else {
                        map.put(pkg, readerSettings.notifyModes.get(intValue));
                    }
                    // When the last override is removed the map is stored as an empty string
                    // rather than as an empty JSON object.
                    Core.INSTANCE.set("notif_apps", map.length() == 0 ? "" : map.toString());
                    readerSettings.activity.renderTopScreen();
                    return Unit.INSTANCE;
                }
                default: {
                    String[] granularityNames = ReaderSettings.GRANULARITY_NAMES;
                    readerSettings.getClass();
                    JSONObject map = ReaderSettings.loadNotifApps();
                    map.put(pkg, readerSettings.notifyModes.get(intValue));
                    Core core = Core.INSTANCE;
                    String json = map.toString();
                    Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                    core.set("notif_apps", json);
                    readerSettings.activity.renderTopScreen();
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable th) {
            // Any exception, such as a JSONException from put, reaches the caller unwrapped.
            throw rethrow(th);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
