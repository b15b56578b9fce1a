/*
 * Builds the next prompt for one kind of action config, chosen by kind, and ends by calling onDone
 * either directly or through a dialog callback. Kinds 0 to 2 open a choice or text dialog over the
 * JSONObject. Kind 4 opens a volume choice that chains into a kind 3 handler. Kind 3 and every
 * higher value ask for a numeric level only when the config selects it. Each dialog callback is a
 * JsonCallback that carries config, onDone and its own code, so every handler works on the same
 * shared config object.
 */
package app.actions;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class ActionHandler extends Lambda implements Function0 {
    /**
     * Selects the branch in invoke; any value above 4 takes the default branch.
     */
    public final int kind;
    public final MainActivity activity;
    public final JSONObject config;
    public final Function0 onDone;

    /**
     * Both constructors fill the same four fields; only the parameter order differs.
     */
    public ActionHandler(MainActivity mainActivity, JSONObject jSONObject, Function0 action, int i) {
        super(0);
        this.kind = i;
        this.config = jSONObject;
        this.activity = mainActivity;
        this.onDone = action;
    }
    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        JSONObject jSONObject = this.config;
        Function0 action = this.onDone;
        switch(this.kind) {
            case 0:
                // Passing -1 as the checked index makes showChoiceDialog list the two options with
                // none preselected.
                mainActivity.getUiBuilder().showChoiceDialog(mainActivity.str(R.string.ui_target_title), CollectionsKt.listOf(new String[]{mainActivity.str(R.string.ui_click), mainActivity.str(R.string.ui_long_click)}), -1, new JsonCallback(jSONObject, action, 0));
                return Unit.INSTANCE;
            case 1:
                UiBuilder uiBuilder = mainActivity.getUiBuilder();
                String settingTitle = mainActivity.str(R.string.setting_value);
                String settingValue = jSONObject.optString("extra");
                Intrinsics.checkNotNullExpressionValue(settingValue, "optString(...)");
                // Mask 28 sets bits 4 and 8, so the hint is reset to null, which falls back to the
                // title, and numeric is reset to false; optString gives an empty prefill when
                // extra is absent.
                UiBuilder.showInputDialog$default(uiBuilder, settingTitle, settingValue, null, false, new JsonCallback(jSONObject, action, 1), 28);
                return Unit.INSTANCE;
            case 2:
                UiBuilder uiBuilder2 = mainActivity.getUiBuilder();
                String notifTitle = mainActivity.str(R.string.notif_title);
                String notifText = jSONObject.optString("extra");
                Intrinsics.checkNotNullExpressionValue(notifText, "optString(...)");
                UiBuilder.showInputDialog$default(uiBuilder2, notifTitle, notifText, null, false, new JsonCallback(jSONObject, action, 2), 28);
                return Unit.INSTANCE;
            case 3:
                // optString returns an empty string for a missing extra, so only an exact SET
                // opens the level dialog; any other value calls onDone at once.
                if (Intrinsics.areEqual(jSONObject.optString("extra"), "SET")) {
                    // Mask 20 leaves bit 8 clear, so numeric stays true; a config without value is
                    // prefilled with 50.
                    UiBuilder.showInputDialog$default(mainActivity.getUiBuilder(), mainActivity.str(R.string.vol_level), String.valueOf(jSONObject.optInt("value", 50)), null, true, new JsonCallback(jSONObject, action, 7), 20);
                } else {
                    action.invoke();
                }
                return Unit.INSTANCE;
            case 4:
                // The follow-up handed over is a kind 3 handler on the same config and onDone.
                MainActivity.showChoiceDialog(mainActivity, jSONObject, R.string.vol_change, ActionCatalog.volumeNames, ActionCatalog.volumeTitles, "extra", new ActionHandler(jSONObject, mainActivity, action, 3));
                return Unit.INSTANCE;
            default:
                // As in kind 3, a missing mode reads as empty and skips straight to onDone; the
                // callback code here is 8 instead of 7.
                if (Intrinsics.areEqual(jSONObject.optString("mode"), "LEVEL")) {
                    UiBuilder.showInputDialog$default(mainActivity.getUiBuilder(), mainActivity.str(R.string.vol_level), String.valueOf(jSONObject.optInt("value", 50)), null, true, new JsonCallback(jSONObject, action, 8), 20);
                } else {
                    action.invoke();
                }
                return Unit.INSTANCE;
        }
    }

    public ActionHandler(JSONObject jSONObject, MainActivity mainActivity, Function0 action, int i) {
        super(0);
        this.kind = i;
        this.config = jSONObject;
        this.activity = mainActivity;
        this.onDone = action;
    }
}
