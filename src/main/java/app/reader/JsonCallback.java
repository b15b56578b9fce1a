/*
 * Bundles nine unrelated zero-argument callbacks into one Function0. The kind set at construction
 * picks the branch in invoke, and target and argument are cast to whatever that branch expects, so
 * a mismatched pair fails with a ClassCastException only when invoked. The branches perform an
 * accessibility action, open a clickable span, launch an installed app, look up an audio item for
 * a view, scan a document tree, forward JSON to a listener, run a retry step, start report mode,
 * or show the sound channel picker. Kinds 2, 5, 7 and the default return Unit; the others return a
 * value.
 */
package app.reader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.actions.ActivityCallback;
import app.actions.AudioItem;
import app.actions.UiBuilder;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import app.interop.ActionDispatchTask;
import app.interop.DispatchRunnable;
import app.interop.InstalledApp;

/**
 * Holds an immutable kind, target and argument; the same instance can be invoked any number of
 * times.
 */
public final class JsonCallback extends Lambda implements Function0 {
    public final int kind;
    public final Object target;
    public final Object argument;

    public JsonCallback(Object targetArg, Object argumentArg, int kind) {
        super(0);
        this.kind = kind;
        target = targetArg;
        argument = argumentArg;
    }

    @Override
    public Object invoke() {

        switch (this.kind) {
            case 0: {
                boolean f = false;
                // Performs the given action's id on the node; the result is true only if
                // performAction returned true, and any throw yields false.
                AccessibilityNodeInfo node = (AccessibilityNodeInfo) target;
                AccessibilityNodeInfo.AccessibilityAction action = (AccessibilityNodeInfo.AccessibilityAction) argument;
                try {
                    f = node.performAction(action.getId());
                } catch (Throwable t) {
                }
                return f;
            }
            case 1: {
                ClickableSpan span = (ClickableSpan) target;
                ReaderService service = (ReaderService) argument;
                boolean result = true;
                try {
                    // A URLSpan opens its URL through a VIEW intent; 268435456 is
                    // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity
                    // from a service context.
                    if (span instanceof URLSpan) {
                        String url = ((URLSpan) span).getURL();
                        Uri parse = Uri.parse(url);
                        Intent intent = new Intent("android.intent.action.VIEW", parse);
                        intent.addFlags(268435456);
                        service.startActivity(intent);
                    } else {
                        // Any other clickable span is handed to a DispatchRunnable of kind 5 and
                        // posted to the service's mainHandler, so the click runs later and this
                        // branch cannot see its outcome.
                        DispatchRunnable task = new DispatchRunnable(span, service, 5);
                        service.mainHandler.post(task);
                    }
                } catch (Throwable t) {
                    result = false;
                }
                // True means only that starting or posting did not throw, not that anything
                // opened.
                return result;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                InstalledApp app = (InstalledApp) argument;
                PackageManager pm = activity.getPackageManager();
                String pkg = app.pkg;
                // Apps without a launch intent are silently skipped.
                Intent intent = pm.getLaunchIntentForPackage(pkg);
                if (intent != null) {
                    activity.startActivity(intent);
                }
                return Unit.INSTANCE;
            }
            case 3: {
                TextView view = (TextView) target;
                ArrayList list = (ArrayList) argument;
                Object tag = view.getTag();
                // The view's tag is read as an index into the list; a missing or non-Integer tag
                // gives null.
                Integer pos = tag instanceof Integer ? (Integer) tag : null;
                // getOrNull also returns null for an out-of-range index, e.g. tag 2 with a
                // two-item list.
                AudioItem item = pos != null ? (AudioItem) CollectionsKt.getOrNull(list, pos.intValue()) : null;
                return item;
            }
            case 4: {
                Uri uri = (Uri) argument;
                MainActivity activity = (MainActivity) target;
                Context ctx = activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(ctx, "getApplicationContext(...)");
                Uri tree = uri;
                Intrinsics.checkNotNullExpressionValue(tree, "$t");
                ArrayList list = new ArrayList();
                // Scanning starts at the tree's own document id with a starting value of 0; the
                // returned list is whatever ScreenUtils.scanDocumentTree adds to it.
                String id = DocumentsContract.getTreeDocumentId(tree);
                Intrinsics.checkNotNullExpressionValue(id, "getTreeDocumentId(...)");
                ScreenUtils.scanDocumentTree(list, tree, ctx, id, 0);
                return list;
            }
            case 5: {
                JSONObject data = (JSONObject) argument;
                Function1 listener = (Function1) target;
                Intrinsics.checkNotNullExpressionValue(data, "$o");
                listener.invoke(data);
                return Unit.INSTANCE;
            }
            case 6: {
                Function0 cond = (Function0) argument;
                Function1 retryFlow = (Function1) target;
                Integer cnt = (Integer) cond.invoke();
                // A null count from the condition is passed on as -1; the retry function's result
                // must be an Integer or the cast throws.
                int n = cnt != null ? cnt.intValue() : -1;
                Object result = retryFlow.invoke(n);
                return (Integer) result;
            }
            case 7: {
                MainActivity activity = (MainActivity) target;
                Ref.ObjectRef holder = (Ref.ObjectRef) argument;
                Object trResult = holder.element;
                // The holder stands for a late-initialized property named tr; reading it before
                // assignment throws UninitializedPropertyAccessException, as Kotlin does for
                // lateinit.
                if (trResult == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tr");
                    throw null;
                }
                View view = (View) trResult;
                // reportMode works as a latch: once true, later invocations of this branch do
                // nothing while it stays set.
                if (!activity.reportMode) {
                    activity.reportMode = true;
                    ReaderService service = ReaderService.instance;
                    SoundBank soundLibrary = null;
                    // A sound bank is only fetched or created when no ReaderService instance
                    // exists; with a running service, soundLibrary stays null and the service is
                    // passed instead.
                    if (service == null) {
                        soundLibrary = activity.soundLibrary;
                        if (soundLibrary == null) {
                            boolean hasTone = SoundBank.enabled;
                            Context ctx = activity.getApplicationContext();
                            Intrinsics.checkNotNullExpressionValue(ctx, "getApplicationContext(...)");
                            SoundBank bank = new SoundBank(ctx, true);
                            soundLibrary = bank;
                            activity.soundLibrary = bank;
                            // Kind 3 loads the new bank (it has no pool yet); the check plays from it.
                            SoundTask task = new SoundTask(bank, 3);
                            activity.executor.execute(task);
                        }
                    }
                    ArrayList moves = new ArrayList();
                    // The dispatch task gets a fresh empty list of moves and runs 400 ms later on
                    // the activity's mainHandler.
                    ActionDispatchTask typePicker = new ActionDispatchTask(activity, moves, view, service, soundLibrary, 1);
                    Handler handler = activity.mainHandler;
                    handler.postDelayed(typePicker, 400L);
                }
                return Unit.INSTANCE;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                UiBuilder u = activity.getUiBuilder();
                int titleId = R.string.ch_title;
                String str = activity.str(titleId);
                // Labels follow the iteration order of filterSupportedModes; the index found below
                // comes from a second call, so both calls must return the modes in the same order
                // for the preselection to match.
                ArrayList list = ReaderUtils.filterSupportedModes();
                // The list size is only used as the initial capacity of the label list.
                int cnt = CollectionsKt.collectionSizeOrDefault(list, 10);
                ArrayList choices = new ArrayList(cnt);
                Iterator iter = ((List) list).iterator();
                while (iter.hasNext()) {
                    SoundChannel mode = (SoundChannel) iter.next();
                    int labelId = mode.labelRes;
                    String s = activity.str(labelId);
                    choices.add(s);
                }
                SoundChannel current = (SoundChannel) argument;
                ArrayList filtered = ReaderUtils.filterSupportedModes();
                int pos = filtered.indexOf(current);
                // A current mode that is not in the supported list (indexOf gives -1) preselects
                // the first entry.
                if (pos < 0) {
                    pos = 0;
                }
                ActivityCallback cb2 = new ActivityCallback(16, activity);
                u.showChoiceDialog(str, choices, pos, cb2);
                return Unit.INSTANCE;
            }
        }
    }
}
