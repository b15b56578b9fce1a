/*
 * Runs one of two edits on an action object $a, chosen by $type, which each constructor fixes.
 * Mode 0 takes a four-string list of hours, minutes, seconds and milliseconds. It turns them into
 * a delay stored on $a, saves the gesture's $actions under $key and reopens the action menu at
 * $position. Mode 1 takes a replacement target string and opens a multi-choice dialog of word,
 * case and regex flags. The dialog's OK button hands the flags, the target and the rule data to
 * ReplacementRuleSaver.
 */
package app.actions;

import android.app.AlertDialog;
import android.text.format.DateUtils;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;
import app.util.UtilsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionEditTask extends Lambda implements Function1 {
    /**
     * 0 when built from MainActivity, 1 when built from ReaderSettings; invoke casts this$0 and t
     * to match.
     */
    public final /* synthetic */ int $type;
    /**
     * Holds a MainActivity in mode 0 and a ReaderSettings in mode 1.
     */
    public final /* synthetic */ Object this$0;
    public final /* synthetic */ String $key;
    public final /* synthetic */ JSONArray $actions;
    public final /* synthetic */ JSONObject $a;
    public final /* synthetic */ int $position;

    public ActionEditTask(int i, MainActivity activity, String str, JSONArray jSONArray, JSONObject jSONObject) {
        super(1);
        this.$type = 0;
        this.$position = i;
        this.this$0 = activity;
        this.$key = str;
        this.$actions = jSONArray;
        this.$a = jSONObject;
    }

    public ActionEditTask(ReaderSettings readerSettings, JSONObject jSONObject, String str, int i, JSONArray jSONArray) {
        super(1);
        this.$type = 1;
        this.this$0 = readerSettings;
        this.$a = jSONObject;
        this.$key = str;
        this.$position = i;
        this.$actions = jSONArray;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object t) {
        try {
            JSONObject a = this.$a;
            switch (this.$type) {
                case 0: {
                    int[] iArr = MainActivity.navGroupLabels;
                    List v = (List) t;
                    String h = (String) v.get(0);
                    String m = (String) v.get(1);
                    String s = (String) v.get(2);
                    String ms = (String) v.get(3);
                    // Each part is parsed with parseLongOrZero and scaled to milliseconds, e.g.
                    // "1","30","0","250" gives 3,600,000 + 1,800,000 + 0 + 250 = 5,400,250 ms.
                    long total = (UtilsKt.parseLongOrZero(h) * DateUtils.HOUR_IN_MILLIS) + (UtilsKt.parseLongOrZero(m) * DateUtils.MINUTE_IN_MILLIS) + (UtilsKt.parseLongOrZero(s) * DateUtils.SECOND_IN_MILLIS) + UtilsKt.parseLongOrZero(ms);
                    // The total goes through coerceIn with bounds 0 and one day (86,400,000 ms).
                    long q = UtilsKt.coerceIn(total, 0L, DateUtils.DAY_IN_MILLIS);
                    // A zero delay removes the key rather than storing 0, so "delay" is present
                    // only when it is nonzero.
                    if (q == 0L) {
                        a.remove("delay");
                    } else {
                        a.put("delay", q);
                    }
                    MainActivity activity = (MainActivity) this.this$0;
                    // Persists the whole array under $key, then reopens the menu for the same
                    // $position.
                    activity.saveGestureActions(this.$key, this.$actions);
                    activity.showActionMenu(this.$key, this.$position);
                    return Unit.INSTANCE;
                }
                default: {
                    String to = (String) t;
                    String[] items = new String[3];
                    String[] strArr = ReaderSettings.GRANULARITY_NAMES;
                    ReaderSettings readerSettings = (ReaderSettings) this.this$0;
                    items[0] = readerSettings.getText(R.string.pr_opt_word, new Object[0]);
                    items[1] = readerSettings.getText(R.string.pr_opt_case);
                    items[2] = readerSettings.getText(R.string.pr_opt_regex);
                    // Word matching defaults to on when absent; case and regex default to off.
                    boolean[] checked = {a.optBoolean("word", true), a.optBoolean("case"), a.optBoolean("regex")};
                    AlertDialog.Builder builder = new AlertDialog.Builder(readerSettings.activity)
                            .setTitle(readerSettings.getText(R.string.pr_opts))
                            .setMultiChoiceItems((CharSequence[]) items, checked, new CheckedChangeListener(checked, 1));
                    builder.setPositiveButton(android.R.string.ok,
                                    new ReplacementRuleSaver(a, this.$key, to, checked, this.$position, this.$actions, readerSettings))
                            .setNegativeButton(android.R.string.cancel, null).show();
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable undeclared$) {
            // rethrow$ lets checked exceptions such as JSONException from put leave invoke
            // unchanged, without a throws clause.
            throw rethrow$(undeclared$);
        }
    }

    /**
     * The cast to T is erased and unchecked, so the original throwable is thrown as is; the
     * RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
