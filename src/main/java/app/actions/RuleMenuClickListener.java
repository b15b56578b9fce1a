/*
 * Handles a pick in the menu for one entry of a gesture's action list. ids turns the picked row
 * into an action id from 0 to 9, and the switch acts on item, the JSON object at position in
 * array, for the gesture group. Direct edits such as the logic toggle and moves save with
 * saveGestureActions and reopen showActionMenu. Other ids open further dialogs whose handlers
 * carry the same group, array and position. Any throwable leaves through sneakyThrow unwrapped.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import app.reader.TextConfirmListener;

import app.util.UtilsKt;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RuleMenuClickListener implements DialogInterface.OnClickListener {

    /**
     * Row-to-id table: row i of the menu maps to ids.get(i), so rows may be left out without
     * changing the ids.
     */
    public final ArrayList ids;

    public final MainActivity activity;
    public final JSONObject item;

    public final String group;
    public final int position;
    public final JSONArray array;

    public RuleMenuClickListener(ArrayList ids, MainActivity activity, JSONObject item, String group, int position, JSONArray array) {
        this.ids = ids;
        this.activity = activity;
        this.item = item;
        this.group = group;
        this.position = position;
        this.array = array;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        try {
            int[] navGroupLabels = MainActivity.navGroupLabels;
            ArrayList ids = this.ids;
            Intrinsics.checkNotNullParameter(ids, "$ids");
            MainActivity this$0 = activity;
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            String g = group;
            Intrinsics.checkNotNullParameter(g, "$g");
            JSONArray a = array;
            Intrinsics.checkNotNullParameter(a, "$a");
            // Throws if i is outside ids or the stored Integer is null.
            int idVal = ((Integer) ids.get(i)).intValue();
            final JSONObject o = item;
            final int i5 = position;
            switch (idVal) {
                case 0:
                    Intrinsics.checkNotNull(o);
                    // Save callback for the new constraint, created before the choice dialog so it
                    // can be passed along.
                    RuleSaveAction onSaved = new RuleSaveAction(this$0, g, a, i5, 0);
                    UiBuilder uiBuilder = this$0.getUiBuilder();
                    final String strStr = this$0.str(R.string.gx_add_constraint);
                    Iterable iterable = ActionCatalog.conditionTypes;
                    // One title per condition type in conditionTypes order, so a picked index
                    // matches that catalog.
                    ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                    for (Object obj : iterable) {
                        PromptItem it = (PromptItem) obj;
                        arrayList.add(this$0.str(it.titleId));
                    }
                    uiBuilder.showChoiceDialog(strStr, arrayList, -1, new RuleEditAction(this$0, o, onSaved, 0));
                    break;
                case 1:
                    this$0.showConstraintMenu(g, i5);
                    break;
                case 2:
                    // Toggles the group logic between OR and AND.
                    MainActivity.putLogicGroups(o, !Intrinsics.areEqual(o.optString("logic"), "OR"));
                    // Saved before the menu is reopened at the same position.
                    this$0.saveGestureActions(g, a);
                    this$0.toast(this$0.str(Intrinsics.areEqual(o.optString("logic"), "OR") ? R.string.logic_any : R.string.logic_all));
                    this$0.showActionMenu(g, i5);
                    break;
                case 3:
                    Intrinsics.checkNotNull(o);
                    this$0.runTestAction(o, false);
                    break;
                case 4:
                    Intrinsics.checkNotNull(o);
                    this$0.runTestAction(o, true);
                    break;
                case 5:
                    int[] categoryTitles = ActionCatalog.categoryTitles;
                    // optString gives "" for a missing type; if findAction then returns null,
                    // act_failed is shown and nothing is edited.
                    String strOptString = o.optString("type");
                    Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
                    Rule actionFindAction = ActionCatalog.findAction(strOptString);
                    if (actionFindAction == null) {
                        this$0.toast(this$0.str(R.string.act_failed));
                        break;
                    } else {
                        // RuleSaveAction is passed with mode 1 as the save callback for the edited
                        // parameter.
                        this$0.editActionParam(actionFindAction, o, new RuleSaveAction(this$0, g, a, i5, 1));
                        break;
                    }
                case 6:
                    // Splits the delay (at most one day) into hours, minutes, seconds and milliseconds.
                    long jCoerceIn = UtilsKt.coerceIn(o.optLong("delay", 0L), 0L, 86400000L);
                    long[] jArr = new long[4];
                    // Example: delay 3723004 gives 1, 2, 3 and 4. Hours are not taken modulo
                    // anything, so the bound 86400000 gives 24 h 0 min 0 s 0 ms.
                    jArr[0] = jCoerceIn / 3600000;
                    jArr[1] = (jCoerceIn / 60000) % 60;
                    jArr[2] = (jCoerceIn / 1000) % 60;
                    jArr[3] = jCoerceIn % 1000;
                    final long[] jArr2 = jArr;
                    final UiBuilder uiBuilder2 = this$0.getUiBuilder();
                    final String str2 = this$0.str(R.string.delay_title);
                    Iterable iterable2 = CollectionsKt.listOf(new String[]{this$0.str(R.string.delay_hours), this$0.str(R.string.delay_minutes), this$0.str(R.string.delay_seconds), this$0.str(R.string.delay_millis)});
                    ArrayList arrayList2 = new ArrayList(4);
                    for (int i6 = 0; i6 < 4; i6++) {
                        arrayList2.add(String.valueOf(jArr2[i6]));
                    }
                    List list = arrayList2;
                    String str3 = this$0.str(R.string.delay_hint);
                    final MainActivity mainActivity = this$0;
                    final String str4 = g;
                    final JSONArray jSONArray = a;
                    final JSONObject jSONObject = o;
                    final int i7 = i5;
                    // Receives the edited fields after OK and carries position, group, array and
                    // the entry.
                    final ActionEditTask listener = new ActionEditTask(i7, mainActivity, str4, jSONArray, jSONObject);
                    final List fields = list;
                    Context context = uiBuilder2.context;
                    LinearLayout linearLayout = new LinearLayout(context);
                    // Orientation 1 is vertical, with 20 dp padding at the sides, 8 dp at the top
                    // and none at the bottom.
                    linearLayout.setOrientation(1);
                    linearLayout.setPadding(uiBuilder2.dp(20), uiBuilder2.dp(8), uiBuilder2.dp(20), 0);
                    TextView textView = new TextView(context);
                    textView.setText(str3);
                    linearLayout.addView(textView);
                    ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable2, 10));
                    int i8 = 0;
                    for (Object obj2 : iterable2) {
                        int i9 = i8;
                        i8++;
                        // Index overflow guard; with four labels it cannot trigger.
                        if (i9 < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        String str5 = (String) obj2;
                        TextView textView2 = new TextView(context);
                        textView2.setText(str5);
                        // Value 2 hides the label from accessibility. The field carries the same
                        // text as hint and content description, and setLabelFor ties the two.
                        textView2.setImportantForAccessibility(2);

                        final List strings = fields;
                        EditText editText = new EditText(context);
                        // Prefills from the split delay at the same index, or "0" past its end.
                        // Four labels meet four values, so each field gets its part.
                        editText.setText((CharSequence) (i9 < 0 || i9 > CollectionsKt.getLastIndex(strings) ? "0" : strings.get(i9)));
                        // Input type 2 is the number class, so only digits are typed.
                        editText.setInputType(2);
                        editText.setHint(str5);
                        editText.setContentDescription(str5);
                        // A generated id is needed for setLabelFor to point at this field.
                        editText.setId(View.generateViewId());
                        textView2.setLabelFor(editText.getId());
                        linearLayout.addView(textView2);
                        linearLayout.addView(editText, new LinearLayout.LayoutParams(-1, -2));
                        arrayList3.add(editText);
                    }
                    AlertDialog.Builder positiveButton = new AlertDialog.Builder(context).setTitle(str2);
                    ScrollView scrollView = new ScrollView(context);
                    scrollView.addView(linearLayout);
                    // The fields reach TextConfirmListener in hours, minutes, seconds,
                    // milliseconds order.
                    positiveButton.setView(scrollView).setPositiveButton(android.R.string.ok, new TextConfirmListener(listener, arrayList3, 2)).setNegativeButton(android.R.string.cancel, null).show();
                    // Focus goes to the hours field once the dialog is shown.
                    EditText editText2 = (EditText) CollectionsKt.firstOrNull(arrayList3);
                    if (editText2 != null) {
                        editText2.requestFocus();
                        break;
                    }
                    break;
                case 7:
                case 8:
                    // 7 moves the entry up, 8 moves it down.
                    Integer numValueOf = (Integer) ids.get(i);
                    // Example: at position 3, id 7 swaps with index 2 and id 8 swaps with index 4.
                    // The menu must offer 7 only when position > 0 and 8 only before the last
                    // entry; otherwise getJSONObject fails on the missing index.
                    int iU = (numValueOf != null && numValueOf.intValue() == 7) ? i5 - 1 : i5 + 1;
                    // The neighbour is read before either put, so both entries survive the swap.
                    JSONObject jSONObject2 = a.getJSONObject(iU);
                    a.put(iU, o);
                    a.put(i5, jSONObject2);
                    this$0.saveGestureActions(g, a);
                    Intrinsics.checkNotNull(o);
                    // The toast gives the new place 1-based, e.g. index 2 is reported as 3.
                    this$0.toast(this$0.str(R.string.gx_moved, this$0.describeAction(o), Integer.valueOf(iU + 1)));
                    // Reopens the menu at the new index so it follows the moved entry.
                    this$0.showActionMenu(g, iU);
                    break;
                case 9:
                    UiBuilder uiBuilder3 = this$0.getUiBuilder();
                    String strR9 = this$0.str(R.string.gx_delete);
                    final JSONObject o2 = o;
                    Intrinsics.checkNotNull(o2);
                    final String msg = this$0.describeAction(o2);
                    final String del = this$0.str(R.string.delete);
                    // DeleteItemAction is handed to the confirm dialog rather than run here.
                    final DeleteItemAction onConfirm = new DeleteItemAction(i5, this$0, g, a, o2);
                    uiBuilder3.showConfirmDialog(strR9, msg, del, onConfirm);
                    break;
                // Unknown ids do nothing.
                default:
                    break;
            }
            return;
        } catch (Throwable undeclared) {
            // Checked exceptions such as JSONException reach the caller unwrapped. The throw
            // keyword only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
