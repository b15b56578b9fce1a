/*
 * Function object that serves as a one-argument callback for most modes and as a two-argument
 * callback when built from a FocusSpeechController, which fixes mode 5. Its single captured value,
 * point, is cast according to mode: a Context, a value list, an IntRef, a SettingToggle,
 * SharedPreferences, a flag key or the controller. The one-argument branches either build a
 * display or shell-command string, or write a boolean or int and return Unit.
 */
package app.interop;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.shizuku.SettingToggle;
import com.bralavan.screenreader.shizuku.TweakRunner;

import app.actions.FocusSpeechController;
import app.reader.SwitchSupplier;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

/**
 * Function object shared by several call sites; the mode selects the behaviour.
 */
public final class CallbackAdapter extends Lambda implements Function1, Function2 {

    /**
     * Chooses the branch in invoke(Object). The two-argument invoke ignores mode and always treats
     * point as a FocusSpeechController.
     */
    public final int mode;
    /**
     * The captured value. Its type must match what the chosen mode casts it to, or invoke throws
     * ClassCastException.
     */
    public final Object point;

    public CallbackAdapter(int i, Object obj) {
        // Arity 1 tells the Kotlin Lambda base class that this instance is used as a one-argument
        // function.
        super(1);
        this.mode = i;
        this.point = obj;
    }

    public CallbackAdapter(FocusSpeechController focusSpeechController) {
        // Arity 2 is for the two-argument invoke. Mode 5 has no branch of its own in
        // invoke(Object), so a one-argument call there would fall through to default.
        super(2);
        this.mode = 5;
        this.point = focusSpeechController;
    }

    @Override
    public Object invoke(Object obj) {
        Object point = this.point;
        switch (mode) {
            case 0: {
                // Status line for an installed companion app
                InstalledApp app = (InstalledApp) obj;
                int edition = app.isMax ? R.string.fmd_edition_max : R.string.fmd_edition_lite;
                Context context = (Context) point;
                // The edition label and the version name are joined with a space. For example, a
                // Lite install with version "3.0" is shown as the lite label followed by "3.0".
                String status = context.getString(R.string.fmd_status_installed, context.getString(edition) + " " + app.versionName);
                String pkg = app.pkg;
                // checkPermission returns 0 (PERMISSION_GRANTED) when the package holds the link
                // permission, and then nothing is appended. Otherwise a sentence separator and the
                // no-link notice are added.
                return status + (context.getPackageManager().checkPermission("com.example.permission.LINK", pkg)
                        == 0 ? ""
                        : context.getString(R.string.sep_sentence) + context.getString(R.string.fmd_no_link));
            }
            case 1: {
                // The same index selects the key from TweakRunner.animScaleKeys and the value from
                // point, so both lists need more than index entries. For example, index 1 builds
                // "settings put global <key 1> <value 1>".
                int index = ((Number) obj).intValue();
                Object key = TweakRunner.animScaleKeys.get(index);
                Object value = ((List) point).get(index);
                return "settings put global " + key + " " + value;
            }
            case 2: {
                int value = ((Number) obj).intValue();
                ((Ref.IntRef) point).element = value;
                return Unit.INSTANCE;
            }
            case 3: {
                boolean on = (Boolean) obj;
                Core.INSTANCE.setFlag(((SettingToggle) point).key, on);
                return Unit.INSTANCE;
            }
            case 4: {
                boolean on = (Boolean) obj;
                ((SharedPreferences) point).edit().putBoolean("lightning_sfx", on).apply();
                return Unit.INSTANCE;
            }
            case 6: {
                boolean on = (Boolean) obj;
                Core.INSTANCE.setFlag((String) point, on);
                return Unit.INSTANCE;
            }
            default:
                // Formats one element of the collection held in point. If the element is that
                // collection itself, it prints a placeholder, which avoids endless recursion when
                // a collection contains itself.
                return obj == point ? "(this Collection)" : String.valueOf(obj);
        }
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        View v = (View) obj;
        Function0 item = (Function0) obj2;
        // The item is wrapped as SwitchSupplier mode 1 and also passed on unwrapped.
        SwitchSupplier click = new SwitchSupplier(1, item);
        ((FocusSpeechController) point).attach(v, click, item);
        return Unit.INSTANCE;
    }
}
