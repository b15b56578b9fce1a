/*
 * Applies the option picked in a condition's edit dialog: option 0 flips the condition's not flag,
 * and any other option removes the condition at index from the rule's conds. Both paths then save
 * the groups array under key and reopen a menu. The constraint menu opens while conds still holds
 * entries, and the action menu opens once it is empty or gone. The condition, conditions and rule
 * objects are changed in place.
 */
package app.actions;

import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConditionEditAction extends Lambda implements Function1 {
    public final int index;
    public final JSONArray conditions;
    public final JSONArray groups;
    public final MainActivity activity;
    public final int mode;
    public final JSONObject rule;
    public final JSONObject condition;
    public final String key;

    public ConditionEditAction(JSONObject jSONObject, JSONArray jSONArray, int i, JSONObject jSONObject2, MainActivity mainActivity, String str, JSONArray jSONArray2, int i2) {
        super(1);
        this.condition = jSONObject;
        this.conditions = jSONArray;
        this.index = i;
        this.rule = jSONObject2;
        this.activity = mainActivity;
        this.key = str;
        this.groups = jSONArray2;
        this.mode = i2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            if (((Number) obj).intValue() == 0) {
                // optBoolean defaults to false, so a condition with no not field becomes negated.
                this.condition.put("not", !this.condition.optBoolean("not"));
            } else {
                // A new array is built holding every entry except the one at index; for conds [a,
                // b, c] and index 1 it holds [a, c].
                JSONArray jSONArray = new JSONArray();
                int length = this.conditions.length();
                for (int i = 0; i < length; i++) {
                    if (i != this.index) {
                        jSONArray.put(this.conditions.get(i));
                    }
                }
                // Removing the last condition also drops logic and groups from the rule, so no
                // combining settings remain without conditions.
                if (jSONArray.length() == 0) {
                    this.rule.remove("conds");
                    this.rule.remove("logic");
                    this.rule.remove("groups");
                } else {
                    this.rule.put("conds", jSONArray);
                }
            }
            this.activity.saveGestureActions(this.key, this.groups);
            JSONArray remaining = this.rule.optJSONArray("conds");
            // A missing conds counts as length 0; after an invert conds is unchanged, so the
            // constraint menu reopens whenever it had entries.
            if ((remaining != null ? remaining.length() : 0) > 0) {
                this.activity.showConstraintMenu(this.key, this.mode);
            } else {
                this.activity.showActionMenu(this.key, this.mode);
            }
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
