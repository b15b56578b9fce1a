package app.reader;

import android.content.Context;
import android.location.Location;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.shizuku.ComponentFilters;
import com.bralavan.screenreader.ui.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.actions.ItemClickHandler;
import app.actions.Item;
import app.actions.JsonCallback;
import app.actions.RuleEditAction;
import app.actions.UiBuilder;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import app.interop.RuleEntry;
import kotlin.Pair;
import kotlin.text.StringsKt;

/** Runs a one-shot location description or presents one of several choice dialogs. */
public final class PickerTask implements Runnable {
	/** Selects which callback this instance runs. */
	public final int mode;
	/** First captured value. */
	public final Object list;
	/** Captured context or activity. */
	public final Context context;
	/** Second captured value. */
	public final Object extra;
	/** Captured callback. */
	public final Object callback;

	/**
	 * Field types depend on mode. 0 takes AtomicBoolean, Location and Function1. 1 takes a
	 * rule list, JSONObject and Function0. 2 takes two lists and a listener that must also be a
	 * RuleEditAction. Any other mode takes a list, a package name and a JsonCallback
	 * listener.
	 */
	public PickerTask(Object list, Context context, Object extra, Object callback, int mode) {
		this.mode = mode;
		this.list = list;
		this.context = context;
		this.extra = extra;
		this.callback = callback;
	}

	@Override
	public final void run() {
		Object extra = callback;
		Object extra2 = this.extra;
		Context extra3 = context;
		Object extra4 = list;
		switch (mode) {
			case 0:
				describeOnce(((AtomicBoolean) extra4), extra3, ((Location) extra2), ((Function1) extra));
				break;
			case 1:
				pickRule(((List) extra4), ((MainActivity) extra3), ((JSONObject) extra2), ((Function0) extra));
				break;
			case 2:
				pickAccessibilityService(((List) extra4), ((MainActivity) extra3), ((List) extra2), ((Function1) extra));
				break;
			default:
				pickActivity(((List) extra4), ((MainActivity) extra3), ((String) extra2), ((Function1) extra));
				break;
		}
	}

	private void pickActivity(List items, MainActivity activity, String activityPkg, Function1 done) {
		// Lists each activity with its class name (shortened when inside the
		// package) and marks the ones that are not exported.
		if (items.isEmpty()) {
			activity.getUiBuilder().showMessage(activity.str(R.string.act_pick), activity.str(R.string.act_none));
		}
		else {
			UiBuilder v = activity.getUiBuilder();
			String str = activity.str(R.string.act_pick);
			List parts = new ArrayList(CollectionsKt.collectionSizeOrDefault(items, 10));
			for (Item it : (List<Item>) items) {
				String label = it.label;
				String cls = it.cls;
				// The package prefix is cut but its dot kept: with package "a.b", class "a.b.Main"
				// shows as ".Main".
				if (StringsKt.startsWith(cls, activityPkg + ".", false)) {
					int i = activityPkg.length();
					String substring = cls.substring(i);
					cls = substring;
				}
				String item = activity.str(R.string.act_item, label, cls);
				// Exported entries get an empty suffix.
				String note = it.exported ? "" : (activity.str(R.string.sep_list) + activity.str(R.string.act_private));
				parts.add(item + note);
			}
			v.showChoiceDialog(str, parts, -1, new ActionLambda(((JsonCallback) done), activityPkg, items, 4));
		}
	}

	private void pickAccessibilityService(List list, MainActivity activity, List on, Function1 done) {
		// Lists each service with its label and short class name and marks the
		// ones that are currently enabled.
		if (list.isEmpty()) {
			activity.getUiBuilder().showMessage(activity.str(R.string.a11y_pick), activity.str(R.string.a11y_none));
		}
		else {
			UiBuilder v2 = activity.getUiBuilder();
			String str2 = activity.str(R.string.a11y_pick);
			List parts2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				Pair p = (Pair) iterator.next();
				String cn = (String) p.getFirst();
				// Component names have the form package/class, so only the part after '/' is
				// shown. The enabled mark matches the full name against on.
				parts2.add(activity.str(R.string.a11y_item, (String) p.getSecond(), StringsKt.substringAfter(cn, '/', cn)) + (ComponentFilters.isComponentListed(on, cn) ? (activity.str(R.string.sep_list) + activity.str(R.string.a11y_on_now)) : ""));
			}
			v2.showChoiceDialog(str2, parts2, -1, new ItemClickHandler(((RuleEditAction) done), ((ArrayList) list), 1));
		}
	}

	private void describeOnce(AtomicBoolean done, Context c, Location l, Function1 say) {
		// One-shot guard shared with the location callbacks: whichever runs
		// first describes the location, the others do nothing.
		if (done.compareAndSet(false, true)) {
			LocationHelper.describeLocation(c, l, say);
		}
	}

	private void pickRule(List rules, MainActivity activity, JSONObject o, Function0 done) {
		// Lists the saved rules by name.
		List list2 = (List) rules;
		if (list2.isEmpty()) {
			activity.getUiBuilder().showMessage(activity.str(R.string.fmd_pick_rule), activity.str(R.string.fmd_rules_none));
		}
		else {
			UiBuilder v3 = activity.getUiBuilder();
			String str3 = activity.str(R.string.fmd_pick_rule);
			List parts3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list2, 10));
			for (Object rule : list2) {
				parts3.add(((RuleEntry) rule).name);
			}
			v3.showChoiceDialog(str3, parts3, -1, new ActionLambda(((JSONObject) o), (ArrayList) rules, ((Function0) done)));
		}
	}
}
