/*
 * Deletes one action from a gesture's list by building a new JSONArray that copies every entry of
 * $actions except index $position, leaving $actions itself unchanged. The new array is saved under
 * $key. A toast then names the removed action using describeAction of $o, and the actions dialog
 * for $key is reopened.
 */
package app.actions;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeleteItemAction extends Lambda implements Function0 {
    public final /* synthetic */ JSONArray $actions;
    public final /* synthetic */ int $position;
    public final /* synthetic */ MainActivity this$0;
    public final /* synthetic */ String $key;
    public final /* synthetic */ JSONObject $o;

    public DeleteItemAction(int i, MainActivity activity, String str, JSONArray jSONArray, JSONObject jSONObject) {
        super(0);
        this.$actions = jSONArray;
        this.$position = i;
        this.this$0 = activity;
        this.$key = str;
        this.$o = jSONObject;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            JSONArray jSONArray = new JSONArray();
            JSONArray jSONArray2 = this.$actions;
            int length = jSONArray2.length();
            int i = 0;
            int i2 = 0;
            // E.g. length 3 and $position 1 copies entries 0 and 2; a $position outside
            // 0..length-1 copies every entry.
            while (i2 < length) {
                if (i2 != this.$position) {
                    jSONArray.put(jSONArray2.get(i2));
                }
                i2++;
            }
            int[] iArr = MainActivity.navGroupLabels;
            this.this$0.saveGestureActions(this.$key, jSONArray);
            MainActivity activity = this.this$0;
            JSONObject jSONObject = this.$o;
            String describeAction = activity.describeAction(jSONObject);
            Object[] objArr = new Object[1];
            // The first pass only puts the description into the one-slot format-argument array;
            // the second pass shows the toast, reopens the dialog and returns.
            while (true) {
                if (i < 1) {
                    objArr[i] = describeAction;
                    i++;
                } else {
                    activity.toast(activity.str(R.string.gx_deleted, objArr));
                    MainActivity.showActionsDialog(this.this$0, this.$key);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable undeclared$) {
            // Rethrows any throwable, including JSONException from get, unchanged and unchecked.
            throw rethrow$(undeclared$);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
