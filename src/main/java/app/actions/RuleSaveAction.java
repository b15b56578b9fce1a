/*
 * Commits an edited rule by saving $actions under $key through saveGestureActions, then reopening
 * the action menu at $position. With $type 0 it also toasts a constraint-added message between the
 * save and the menu; any other value only saves and reopens. RuleEditAction mode 0 needs its
 * commit callback to be of this type.
 */
package app.actions;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;

public final class RuleSaveAction extends Lambda implements Function0 {
    public final /* synthetic */ int $type;
    public final /* synthetic */ MainActivity this$0;
    public final /* synthetic */ String $key;
    public final /* synthetic */ JSONArray $actions;
    public final /* synthetic */ int $position;

    public RuleSaveAction(MainActivity activity, String str, JSONArray jSONArray, int i, int type) {
        super(0);
        this.$type = type;
        this.this$0 = activity;
        this.$key = str;
        this.$actions = jSONArray;
        this.$position = i;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int[] iArr = MainActivity.navGroupLabels;
        switch (this.$type) {
            case 0:
                // Saving comes before the toast and menu, so both follow an already persisted
                // list.
                this.this$0.saveGestureActions(this.$key, this.$actions);
                this.this$0.toast(this.this$0.str(R.string.gx_constraint_added));
                this.this$0.showActionMenu(this.$key, this.$position);
                return Unit.INSTANCE;
            default:
                // The same save and reopen as mode 0, just without the toast.
                this.this$0.saveGestureActions(this.$key, this.$actions);
                this.this$0.showActionMenu(this.$key, this.$position);
                return Unit.INSTANCE;
        }
    }
}
