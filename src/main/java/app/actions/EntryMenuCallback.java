/*
 * Opens a two-choice menu through the activity's UiBuilder, with edit first and delete second, for
 * one stored rule, passing -1 as the selection argument. The rule's position travels into the
 * chosen handler so the picked option applies to that entry. Only the second mode also hands the
 * handler the rule object itself.
 */
package app.actions;

import com.bralavan.screenreader.lite.R;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.List;

import org.json.JSONObject;

/**
 * Offers edit or delete for the rule at position. Mode 0 titles the dialog with formatEntry of the
 * rule and hands the choice to OptionSelectHandler. Any other mode uses the rule's "label" field
 * as the title and LabelEditHandler.
 */
public final class EntryMenuCallback extends Lambda implements Function0 {

    public final int mode;

    public final ReaderSettings settings;
    public final JSONObject ruleJson;
    public final int position;

    public EntryMenuCallback(ReaderSettings settings, JSONObject ruleJson, int position, int mode) {
        super(0);
        this.mode = mode;
        this.settings = settings;
        this.ruleJson = ruleJson;
        this.position = position;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                final ReaderSettings this$0 = settings;
                UiBuilder uiBuilder = this$0.activity.getUiBuilder();
                final JSONObject jSONObjectO = ruleJson;
                // Fails fast if the captured rule object is null.
                Intrinsics.checkNotNullExpressionValue(jSONObjectO, "$o");
                String str2 = this$0.formatEntry(jSONObjectO);
                String[] strArr = new String[2];
                strArr[0] = this$0.getText(R.string.pr_edit);
                strArr[1] = this$0.getText(R.string.delete);
                // Option order is fixed in both branches: index 0 is edit, index 1 is delete.
                final List list = CollectionsKt.listOf(strArr);
                final int i5 = position;
                // OptionSelectHandler gets only the settings and position, plus the constant 1.
                uiBuilder.showChoiceDialog(str2, list, -1, new OptionSelectHandler(this$0, i5, 1));
                return Unit.INSTANCE;
            default:
                final ReaderSettings this$02 = settings;
                UiBuilder uiBuilder2 = this$02.activity.getUiBuilder();
                final JSONObject jSONObjectO2 = ruleJson;
                // optString gives "" when the rule has no label, so such a rule gets an empty
                // title.
                String title = jSONObjectO2.optString("label");
                Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                String[] strArr2 = new String[2];
                strArr2[0] = this$02.getText(R.string.pr_edit);
                strArr2[1] = this$02.getText(R.string.delete);
                final List list2 = CollectionsKt.listOf(strArr2);
                final int i6 = position;
                // LabelEditHandler receives the rule object as well as its position.
                uiBuilder2.showChoiceDialog(title, list2, -1, new LabelEditHandler(this$02, jSONObjectO2, i6));
                return Unit.INSTANCE;
        }
    }
}
