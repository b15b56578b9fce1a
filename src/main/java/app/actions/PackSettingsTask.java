/*
 * Runs one of two jobs on the activity, chosen by which constructor built the task. Mode 0 turns a
 * list of gesture names into title–summary pairs describing the actions assigned to each gesture.
 * Mode 1 makes sure the sound library exists, stops any running overlay speech, and opens the
 * sound-pack list dialog with the stored pack preselected. That dialog's preview, confirm and
 * dismiss callbacks share one FocusSpeechController.
 */
package app.actions;

import android.content.Context;
import android.os.Handler;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import app.interop.CallbackAdapter;
import app.reader.ActionListener;
import app.reader.SoundBank;
import app.reader.SoundTask;
import kotlin.jvm.internal.Lambda;
import app.util.UtilsKt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class PackSettingsTask extends Lambda implements Function0 {
    public final int mode;
    public final MainActivity activity;
    public final List list;

    /**
     * Argument order alone decides the mode: (activity, list) gives the sound-pack dialog (mode
     * 1).
     */
    public PackSettingsTask(MainActivity activity, ArrayList list) {
        super(0);
        this.mode = 1;
        this.activity = activity;
        this.list = list;
    }

    /**
     * (list, activity) gives the gesture summary builder (mode 0).
     */
    public PackSettingsTask(ArrayList list, MainActivity activity) {
        super(0);
        this.mode = 0;
        this.list = list;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        switch (this.mode) {
            case 0: {
                // Pairs of gesture title and the names of the actions assigned to it.
                Iterable items = this.list;
                // collectionSizeOrDefault uses the list's size as the initial capacity, or 10 if
                // it is not a Collection.
                ArrayList result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
                for (String itemCls : (Iterable<String>) items) {
                    MainActivity activity = this.activity;
                    String title = activity.titleFor(itemCls);
                    JSONArray acts = MainActivity.parseGestureActions(itemCls);
                    String summary;
                    if (acts.length() == 0) {
                        summary = activity.str(R.string.rd_not_assigned);
                    } else {
                        // Joins the action at each index 0 until length with the localized
                        // separator. A limit of -1 means no truncation, so "..." is never used,
                        // and ActionListener mode 12 turns each index into its text.
                        summary = CollectionsKt.joinToString(RangesKt.until(0, acts.length()), activity.str(R.string.sep_list),
                                "", "", -1, "...", new ActionListener(activity, acts, 12));
                    }

                    result.add(new Pair(title, summary));
                }

                // This case returns the pairs list, whereas the other case returns Unit, so
                // callers must know which mode they built.
                return result;
            }
            default: {
                MainActivity activity = this.activity;
                // The SoundBank is created only once per activity and kept on soundLibrary. The
                // SoundTask is submitted to the executor only at that first creation.
                if (activity.soundLibrary == null) {
                    Context applicationContext = activity.getApplicationContext();
                    SoundBank player = activity.soundLibrary = new SoundBank(applicationContext, true);
                    activity.executor.execute(new SoundTask(player, 3));
                }

                // A fresh controller is built for this dialog from a speaker bound to the activity
                // and a fallback bound to the main handler.
                ActivityHandler speaker = new ActivityHandler(0, activity);
                Handler handler = activity.mainHandler;
                ActivityHandler fallback = new ActivityHandler(handler);
                FocusSpeechController controller = new FocusSpeechController(speaker, fallback);
                ((FocusSpeechController) activity.overlayLazy.getValue()).cancel();
                // The lazily held overlay controller is cancelled just before the dialog opens, so
                // its speech does not overlap the dialog.
                UiBuilder uiBuilder = activity.getUiBuilder();
                String title = activity.str(R.string.pack_title);
                String[] packNames = SoundBank.PACK_NAMES;
                String current = Core.INSTANCE.get("sound_pack");
                // An empty stored pack counts as "classic". Any stored value not found in
                // PACK_NAMES gives -1, which is clamped to the first row.
                int index = ArraysKt.indexOf(packNames, current.length() == 0 ? "classic" : current);
                int selected = index < 0 ? 0 : index;
                CallbackAdapter preview = new CallbackAdapter(controller);
                CancelSpeechAction confirm = new CancelSpeechAction(controller, 0);
                ActivityCallback dismiss = new ActivityCallback(5, activity);
                // Preview and confirm both wrap the same controller. Dismiss is routed back to the
                // activity through ActivityCallback mode 5.
                uiBuilder.showListDialog(title, (ArrayList) this.list, selected, preview, confirm, dismiss);
                return Unit.INSTANCE;
            }
        }
    }
}
