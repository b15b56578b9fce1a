/*
 * Packs many small Kotlin callbacks into one class: the kind chosen at construction selects which
 * branch of invoke runs, and primary and secondary hold the two values that branch captured. The
 * one-argument kinds speak a result code, build Wi-Fi hotspot shell commands, report send results,
 * end touch pass-through, format list labels, and queue imports or dialogs on MainActivity. Kind
 * 11 instead uses the two-argument invoke to attach views to a FocusSpeechController. Exceptions
 * from any branch of the one-argument invoke, checked ones included, leave it unchanged through
 * rethrow.
 */
package app.reader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.ShizukuShell;
import com.bralavan.screenreader.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.actions.AudioItem;
import app.actions.ActionCatalog;
import app.actions.FocusSpeechController;
import app.actions.ReaderSettings;
import app.actions.Rule;
import app.actions.SoundIndexMapper;
import app.actions.SoundSettingsTask;
import app.actions.UiBuilder;


import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * The arity handed to Lambda is 2 for the FocusSpeechController constructor and 1 for the other
 * two constructors, matching the invoke overload each instance serves.
 */
public final class ActionListener extends Lambda implements Function1, Function2 {
    /**
     * Branch selector read by invoke(Object). Each case casts primary, secondary and arg to the
     * types it expects, so a mismatched pairing fails with ClassCastException when invoked, not
     * when built.
     */
    public final int kind;
    public final Object primary;
    public final Object secondary;

    /**
     * Fixes kind at 11, the kind served by invoke(Object, Object).
     */
    public ActionListener(FocusSpeechController controller, SoundIndexMapper mapper) {
        super(2);
        this.kind = 11;
        this.primary = controller;
        this.secondary = mapper;
    }

    /**
     * General one-argument form. The caller must pair kind with a primary and a secondary of the
     * types that kind's case casts to.
     */
    public ActionListener(Object primary, Object secondary, int kind) {
        super(1);
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Builds kind 1 with the arguments swapped into the fields. The first string becomes
     * secondary, read as the hotspot name, and the second becomes primary, read as the password.
     */
    public ActionListener(String secondary, String primary) {
        super(1);
        this.kind = 1;
        this.secondary = secondary;
        this.primary = primary;
    }

    @Override
    public Object invoke(Object arg) {
        // Every branch runs inside this try so that checked exceptions, such as JSONException from
        // getJSONObject, reach the caller unwrapped through rethrow.
        try {
            Object secondary = this.secondary;
            Object primary = this.primary;
            switch (this.kind) {
                case 0: {
                    int result = ((Number) arg).intValue();
                    String pkg = (String)secondary;
                    ServiceContext ctx = (ServiceContext)primary;
                    String text;
                    // arg is a result code. Code 1 speaks the sent message with the package, code
                    // 4 the not-found message with the package, and any other value the no-answer
                    // message. For example, code 4 with secondary "pkg.x" formats rd_fmd_not_found
                    // with "pkg.x" and speaks it through ctx.
                    if (result != 1) {
                        if (result != 4) {
                            text = ctx.getString(R.string.rd_fmd_no_answer);
                        } else {
                            Intrinsics.checkNotNullExpressionValue(pkg, "$p");
                            text = ctx.getString(R.string.rd_fmd_not_found, pkg);
                        }
                    } else {
                        Intrinsics.checkNotNullExpressionValue(pkg, "$p");
                        text = ctx.getString(R.string.rd_fmd_sent, pkg);
                    }
                    ctx.speak(text);
                    return Unit.INSTANCE;
                }
                case 1: {
                    List commands;
                    if ((Boolean) arg) {
                        Handler handler = ShizukuShell.mainHandler;
                        String name = (String)secondary;
                        String quotedName = ShizukuShell.quote(StringsKt.isBlank(name) ? "ReaderSpot" : name);
                        String password = (String)primary;
                        String quotedPassword = ShizukuShell.quote(StringsKt.isBlank(password) ? "readerspot" : password);
                        // With true, both start-softap commands are returned: WPA2 with the
                        // password first, then an open network. The default name or password
                        // replaces a value for which StringsKt.isBlank holds. Each value goes through
                        // ShizukuShell.quote before it is spliced into the command.
                        commands = CollectionsKt.listOf(new String[]{"cmd wifi start-softap " + quotedName + " wpa2 " + quotedPassword, "cmd wifi start-softap " + ShizukuShell.quote(StringsKt.isBlank(name) ? "ReaderSpot" : name) + " open"});
                    } else {
                        // With false, only the stop-softap command is returned, so the caller gets
                        // a one-item list instead of the two-item start list.
                        commands = CollectionsKt.listOf("cmd wifi stop-softap");
                    }
                    return commands;
                }
                case 2: {
                    // true picks perf_sent and false picks perf_send_fail. The resolved text, not
                    // the resource id, is what the Function1 in primary receives.
                    int resId = ((Boolean) arg).booleanValue() ? R.string.perf_sent : R.string.perf_send_fail;
                    Context context = (Context)secondary;
                    Object extra = context.getString(resId);
                    Intrinsics.checkNotNullExpressionValue(extra, "getString(...)");
                    ((Function1)primary).invoke((String) extra);
                    return Unit.INSTANCE;
                }
                case 3:
                    // Only an exact Boolean.TRUE acts here. false or null leaves pass-through
                    // untouched.
                    if (Intrinsics.areEqual((Boolean) arg, Boolean.TRUE)) {
                        ReaderService handler = (ReaderService)primary;
                        TouchState touch = handler.passThroughState;
                        // Pass-through ends only while it is enabled and its foreground package
                        // equals the one captured in secondary. The package is remembered with
                        // true before endPassThrough runs with the reason "picture changed".
                        if (touch.enabled && Intrinsics.areEqual(touch.foregroundPackage, (String)secondary)) {
                            ReaderService.rememberPassThrough(handler, (String)secondary, true);
                            handler.endPassThrough("picture changed");
                        }
                    }
                    return Unit.INSTANCE;
                case 4: {
                    // Pairs the number and the string at the same index into one label. For
                    // example, primary {250} and secondary {"ms"} with index 0 give "250 ms". Both
                    // arrays must hold that index, or an ArrayIndexOutOfBoundsException is thrown.
                    int index = ((Number) arg).intValue();
                    StringBuilder builder = new StringBuilder();
                    builder.append(((long[])primary)[index]);
                    builder.append(" ");
                    builder.append(((String[])secondary)[index]);
                    return builder.toString();
                }
                case 5: {
                    String inputText = (String)arg;
                    Intrinsics.checkNotNullParameter(inputText, "it");
                    String extra = StringsKt.trim(inputText).toString();
                    // An empty result after StringsKt.trim falls back to the label held in secondary.
                    String finalLabel = extra.length() == 0 ? (String)secondary : extra;
                    ((Function1)primary).invoke(finalLabel);
                    return Unit.INSTANCE;
                }
                case 6: {
                    Object[] args = new Object[1];
                    JSONObject action = (JSONObject)arg;
                    Intrinsics.checkNotNullParameter(action, "o");
                    int[] navGroupLabels = MainActivity.navGroupLabels;
                    MainActivity handler = (MainActivity)primary;
                    handler.getClass();
                    String gestureName = (String)secondary;
                    // The new action is appended to the gesture's current array and saved before
                    // the toast and the dialog, so showActionsDialog runs only after the store has
                    // been written.
                    JSONArray actions = MainActivity.parseGestureActions(gestureName);
                    actions.put(action);
                    handler.saveGestureActions(gestureName, actions);
                    // The toast text is gx_added, formatted with the describeAction text of the
                    // action just added.
                    args[0] = handler.describeAction(action);
                    handler.toast(handler.str(R.string.gx_added, args));
                    MainActivity.showActionsDialog(handler, gestureName);
                    return Unit.INSTANCE;
                }
                case 7: {
                    String name = (String)arg;
                    Intrinsics.checkNotNullParameter(name, "name");
                    ArrayList files = (ArrayList)secondary;
                    MainActivity mainActivity = (MainActivity)primary;
                    // The import task is built from the file list with mode 0. It is then wrapped,
                    // together with the chosen name, in a BackgroundTask2 that runs on the
                    // activity executor, so the import leaves this thread. The importing toast
                    // shows first.
                    SoundSettingsTask task = new SoundSettingsTask(mainActivity, files, 0);
                    int[] navGroupLabels = MainActivity.navGroupLabels;
                    mainActivity.toast(mainActivity.str(R.string.up_importing));
                    BackgroundTask2 job = new BackgroundTask2(mainActivity, name, task, 8);
                    mainActivity.executor.execute(job);
                    return Unit.INSTANCE;
                }
                case 8: {
                    int importIndex = ((Number) arg).intValue();
                    Uri uri = ((AudioItem)secondary).uri;
                    int[] navGroupLabels = MainActivity.navGroupLabels;
                    MainActivity mainActivity = (MainActivity)primary;
                    mainActivity.getClass();
                    // arg is the import index. The index and the AudioItem's uri go to a
                    // ServiceTask2, which runs on the activity executor.
                    ServiceTask2 task = new ServiceTask2(mainActivity, importIndex, uri);
                    mainActivity.executor.execute(task);
                    return Unit.INSTANCE;
                }
                case 9: {
                    String gestureText = (String)arg;
                    Intrinsics.checkNotNullParameter(gestureText, "name");
                    Uri uri = (Uri)secondary;
                    MainActivity mainActivity = (MainActivity)primary;
                    // Follows the same flow as the file import branch, except that the wrapped
                    // task is a JsonCallback over the uri held in secondary.
                    JsonCallback task = new JsonCallback(mainActivity, uri, 4);
                    int[] navGroupLabels = MainActivity.navGroupLabels;
                    mainActivity.toast(mainActivity.str(R.string.up_importing));
                    BackgroundTask2 job = new BackgroundTask2(mainActivity, gestureText, task, 8);
                    mainActivity.executor.execute(job);
                    return Unit.INSTANCE;
                }
                case 10: {
                    int categoryIndex = ((Number) arg).intValue();
                    Iterable actions = ActionCatalog.actions;
                    ArrayList matching = new ArrayList<>();
                    for (Object element : actions) {
                        int index = ((Rule)element).category;
                        // A rule belongs to the category whose index equals its category. Names
                        // listed in unstableActionNames are left out.
                        if (index == categoryIndex && !ActionCatalog.unstableActionNames.contains(((Rule)element).label)) {
                            matching.add(element);
                        }
                    }
                    MainActivity mainActivity = (MainActivity)primary;
                    UiBuilder builder = mainActivity.getUiBuilder();
                    // The title comes from categoryTitles at categoryIndex. The index must
                    // therefore be valid in that array as well as match the rules' categories.
                    String title = mainActivity.str(ActionCatalog.categoryTitles[categoryIndex]);
                    // collectionSizeOrDefault returns the size of matching because matching is a
                    // collection, so the label list is sized exactly. The 10 applies only to
                    // non-collections.
                    int capacity = CollectionsKt.collectionSizeOrDefault(matching, 10);
                    ArrayList labels = new ArrayList<>(capacity);
                    // labels keep the order of matching, which is handed to ActionLambda along
                    // with them. Rules that need Shizuku get its suffix.
                    for (Rule rule : (ArrayList<Rule>) matching) {
                        StringBuilder builder2 = new StringBuilder();
                        builder2.append(mainActivity.str(rule.titleId));
                        builder2.append(rule.needsShizuku ? mainActivity.str(R.string.needs_shizuku_suffix) : "");
                        labels.add(builder2.toString());
                    }
                    Function1 listener = (Function1)secondary;
                    ActionLambda item = new ActionLambda(matching, mainActivity, listener);
                    // ActionLambda receives matching in the same order as labels, so a chosen
                    // position maps to the rule at that position. For example, three matching
                    // rules where only the second needs Shizuku give the labels title1, title2
                    // plus the suffix, and title3.
                    builder.showChoiceDialog(title, labels, -1, item);
                    return Unit.INSTANCE;
                }
                case 12: {
                    // Looks up the action at the given position in the JSONArray held in secondary
                    // and returns its describeAction text. A position out of range, or an entry
                    // that is not an object, throws JSONException, which rethrow passes on.
                    int jsonIndex = ((Number) arg).intValue();
                    JSONObject json = ((JSONArray)secondary).getJSONObject(jsonIndex);
                    Intrinsics.checkNotNullExpressionValue(json, "getJSONObject(...)");
                    return ((MainActivity)primary).describeAction(json);
                }
                default: {
                    // Handles every kind not matched above. It does the same lookup as kind 12,
                    // but takes MainActivity from the activity field of the ReaderSettings in
                    // primary.
                    int settingsIndex = ((Number) arg).intValue();
                    ReaderSettings settings = (ReaderSettings)primary;
                    MainActivity mainActivity = settings.activity;
                    JSONObject json2 = ((JSONArray)secondary).getJSONObject(settingsIndex);
                    Intrinsics.checkNotNullExpressionValue(json2, "getJSONObject(...)");
                    return mainActivity.describeAction(json2);
                }
            }
        }
        catch (Throwable t) {
            // rethrow throws the original Throwable object itself, so callers see the same
            // exception rather than a wrapper. The leading throw only marks this path as ending.
            throw rethrow(t);
        }
    }

    /**
     * Valid only for kind 11 instances. Binds the view to the FocusSpeechController with an
     * instance of JsonCallback that wraps secondary and the item.
     */
    @Override
    public Object invoke(Object rawView, Object rawItem) {
        View view = (View)rawView;
        Function0 item = (Function0)rawItem;
        // Both null checks throw before anything is attached.
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(item, "item");
        Object secondary = this.secondary;
        Object primary = this.primary;
        // The JsonCallback is built with mode 6 over the Function1 in secondary and the item.
        // attach then receives both that callback and the raw item.
        JsonCallback listener = new JsonCallback((Function1)secondary, item, 6);
        ((FocusSpeechController)primary).attach(view, listener, item);
        return Unit.INSTANCE;
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
