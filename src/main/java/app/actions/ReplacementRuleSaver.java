/*
 * Saves a replacement rule when the edit dialog is confirmed. It writes the pattern, its
 * replacement and three option flags into the rule object, overwrites or appends it in the rule
 * array and persists the array through ReaderSettings.saveEntries. The comma-separated result of
 * that save decides whether a bad-pattern message appears, after which a toast confirms the save
 * and the top screen is redrawn.
 */
package app.actions;

import android.content.DialogInterface;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores the edited replacement rule in the rule list, warns about bad patterns and re-renders the screen. */
public final class ReplacementRuleSaver implements DialogInterface.OnClickListener {
    public final JSONArray rules;
    public final ReaderSettings settings;

    /**
     * Holds the whole-word, case and regex options in that order, stored under the keys word, case
     * and regex.
     */
    public final boolean[] flags;

    /**
     * A negative index means a new rule, which is appended; otherwise the rule at that index is
     * overwritten.
     */
    public final int index;

    public final JSONObject rule;

    public final String from;

    public final String to;

    public ReplacementRuleSaver(JSONObject rule, String from, String to, boolean[] on, int index, JSONArray rules, ReaderSettings settings) {
        this.rule = rule;
        this.from = from;
        this.to = to;
        this.flags = on;
        this.index = index;
        this.rules = rules;
        this.settings = settings;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            String from = this.from;
            Intrinsics.checkNotNullParameter(from, "$from");
            String to = this.to;
            Intrinsics.checkNotNullParameter(to, "$to");
            boolean[] on = this.flags;
            Intrinsics.checkNotNullParameter(on, "$on");
            JSONArray rules = this.rules;
            Intrinsics.checkNotNullParameter(rules, "$d");
            ReaderSettings readerSettings = this.settings;
            Intrinsics.checkNotNullParameter(readerSettings, "this$0");
            // put changes and returns the same object, so saved is this.rule itself, and that
            // object is what goes into the array.
            JSONObject saved = this.rule.put("from", from).put("to", to).put("word", on[0]).put("case", on[1]).put("regex", on[2]);
            int i = this.index;
            if (i >= 0) {
                // JSONArray.put at an index beyond the end pads the gap with nulls, so index
                // should name an existing entry.
                rules.put(i, saved);
            } else {
                rules.put(saved);
            }
            String saveResult = ReaderSettings.saveEntries(readerSettings, rules);
            // A null result from saveEntries yields no parts and so no warning; limit 0 keeps
            // every field, empty ones included.
            List parts = saveResult != null ? StringsKt.split(saveResult, new char[]{','}, false, 0) : null;
            // A positive number in the third field triggers the invalid-pattern warning.
            int intParam;
            String second;
            Integer parsed;
            // A missing or non-numeric third field also counts as 0. For example, "x,y,2" gives 2,
            // while "x,y" or "x,y,abc" gives 0.
            if (parts != null && (second = (String) CollectionsKt.getOrNull(parts, 2)) != null && (parsed = StringsKt.toIntOrNull(second)) != null) {
                intParam = parsed;
            } else {
                intParam = 0;
            }
            MainActivity mainActivity = readerSettings.activity;
            if (intParam > 0) {
                // The warning does not stop the save: the toast and the redraw still follow.
                mainActivity.getUiBuilder().showMessage(readerSettings.getText(R.string.pr_opt_regex), readerSettings.getText(R.string.pr_bad_regex));
            }
            mainActivity.toast(readerSettings.getText(R.string.pr_saved, readerSettings.formatEntry(saved)));
            mainActivity.renderTopScreen();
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
