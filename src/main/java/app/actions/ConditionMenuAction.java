/*
 * Opens the edit dialog for one tapped condition. The picked position selects the JSONObject in
 * conditions, and the dialog title comes from describeCondition. The dialog offers invert and
 * delete and hands the answer to a ConditionEditAction, which receives the same rule, groups, key
 * and level together with the position.
 */
package app.actions;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConditionMenuAction extends Lambda implements Function1 {
    public final int level;
    public final JSONArray conditions;
    public final JSONArray groups;
    public final MainActivity activity;
    public final JSONObject rule;
    public final String key;

    public ConditionMenuAction(JSONArray jSONArray, MainActivity mainActivity, JSONObject jSONObject, String str, JSONArray jSONArray2, int i) {
        super(1);
        this.conditions = jSONArray;
        this.activity = mainActivity;
        this.rule = jSONObject;
        this.key = str;
        this.groups = jSONArray2;
        this.level = i;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            int index = ((Number) obj).intValue();
            // getJSONObject throws when the position is out of range or the entry is not an
            // object; that exception leaves through sneakyThrow.
            JSONObject condition = this.conditions.getJSONObject(index);
            Intrinsics.checkNotNull(condition);
            // The option order fixes the indexes that ConditionEditAction sees: 0 is invert and 1
            // is delete.
            this.activity.getUiBuilder().showChoiceDialog(this.activity.describeCondition(condition), CollectionsKt.listOf(new String[]{this.activity.str(R.string.cond_invert), this.activity.str(R.string.delete)}), -1, new ConditionEditAction(condition, this.conditions, index, this.rule, this.activity, this.key, this.groups, this.level));
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
