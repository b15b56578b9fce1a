/*
 * Steps through the prompts that build a rule object $a, with the mode chosen by $type. Mode 0
 * takes an index into ActionCatalog.conditionTypes and asks for that condition's parameter in a
 * way set by its prompt kind. Mode 1 stores a granularity name as "mode" and asks for a direction.
 * Mode 2 runs a background task for a package name. Mode 3 stores "param" and opens the mode
 * choice. Steps share state only by changing $a in place, and $commit is passed along to the later
 * steps.
 */
package app.actions;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import app.reader.BackgroundTask2;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class RuleEditAction extends Lambda implements Function1 {
    /**
     * The first constructor takes any mode, the second fixes 1 and the third fixes 3.
     */
    public final /* synthetic */ int $type;
    public final /* synthetic */ MainActivity this$0;
    public final /* synthetic */ JSONObject $a;
    public final /* synthetic */ Function0 $commit;
    public RuleEditAction(MainActivity activity, JSONObject jSONObject, Function0 action, int i) {
        super(1);
        this.$type = i;
        this.this$0 = activity;
        this.$a = jSONObject;
        this.$commit = action;
    }
    public RuleEditAction(JSONObject jSONObject, MainActivity activity, Function0 action) {
        super(1);
        this.$type = 1;
        this.$a = jSONObject;
        this.this$0 = activity;
        this.$commit = action;
    }
    public RuleEditAction(JSONObject jSONObject, Function0 action, MainActivity activity) {
        super(1);
        this.$type = 3;
        this.$a = jSONObject;
        this.$commit = action;
        this.this$0 = activity;
    }
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object t) {
        try {
            switch (this.$type) {
                case 0: {
                    int which = ((Number) t).intValue();
                    PromptItem p = (PromptItem) ActionCatalog.conditionTypes.get(which);
                    MainActivity activity = this.this$0;
                    // SettingAction mode 0 appends the condition and calls the commit; the cast
                    // means this mode needs $commit to be a RuleSaveAction, or a
                    // ClassCastException is thrown.
                    SettingAction ask = new SettingAction(p, this.$a, (RuleSaveAction) this.$commit, activity, 0);
                    // The prompt kind decides how the parameter is asked for.
                    int ordinal = p.ask.ordinal();
                    // Kind 2 asks for a time range, kind 5 loads a gesture file, and every other
                    // kind passes an empty string, which SettingAction treats as no parameter.
                    if (ordinal != 2) {
                        if (ordinal != 5) {
                            ask.invoke("");
                        } else {
                            activity.loadGestureFile(new TextAction(ask, 0));
                        }
                    } else {
                        // The input is prefilled with "22:00-06:00", and TextAction mode 1 strips
                        // its spaces before SettingAction gets it.
                        UiBuilder.showInputDialog$default(activity.getUiBuilder(), activity.str(R.string.c_time_range), "22:00-06:00", activity.str(R.string.time_range_hint), false, new TextAction(ask, 1), 24);
                    }
                    return Unit.INSTANCE;
                }
                case 1: {
                    int which2 = ((Number) t).intValue();
                    // The picked index is offset by VERSION.first, e.g. first 2 and pick 1 reads
                    // GRANULARITY_NAMES[3].
                    String picked = ReaderSettings.GRANULARITY_NAMES[ReaderSettings.VERSION.first + which2];
                    this.$a.put("mode", picked);
                    String[] modeOptions = new String[2];
                    MainActivity mainActivity2 = this.this$0;
                    UiBuilder uiBuilder = mainActivity2.getUiBuilder();
                    String title = mainActivity2.str(R.string.nav_dir_title);
                    modeOptions[0] = mainActivity2.str(R.string.nav_dir_next);
                    modeOptions[1] = mainActivity2.str(R.string.nav_dir_prev);
                    List options = CollectionsKt.listOf(modeOptions);
                    // The direction pick is passed to JsonCallback with $a and $commit.
                    uiBuilder.showChoiceDialog(title, options, -1, new JsonCallback(this.$a, this.$commit, 3));
                    return Unit.INSTANCE;
                }
                case 2: {
                    String pkg = (String) t;
                    // JsonCallback mode 5 receives the task's result for $a and $commit.
                    JsonCallback callback = new JsonCallback(this.$a, this.$commit, 5);
                    MainActivity mainActivity4 = this.this$0;
                    BackgroundTask2 task = new BackgroundTask2(mainActivity4, pkg, callback, 7);
                    // The task goes to the activity's executor instead of running inside this
                    // callback.
                    mainActivity4.executor.execute(task);
                    return Unit.INSTANCE;
                }
                default: {
                    String it = (String) t;
                    // The string is stored as given, even when empty.
                    this.$a.put("param", it);
                    MainActivity mainActivity3 = this.this$0;
                    // $commit is handed on to the mode choice rather than invoked here.
                    MainActivity.showModeChoice(this.$commit, mainActivity3, this.$a, R.string.mode_title, ActionCatalog.modeNames, ActionCatalog.modeTitles, null, 192);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable undeclared$) {
            // Rethrows JSONException or any other throwable unchanged and unchecked.
            throw rethrow$(undeclared$);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
