/*
 * Gathers a list of pairs for a picker and posts it to the activity's mainHandler, where the
 * follow-up task receives done. Mode 0 builds pairs of package name and label from launcher
 * activities. The other mode takes the pairs from getAccessibilityServices, drops this app's
 * ReaderService, and also passes on the parsed list of enabled services.
 */
package app.actions;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.ComponentFilters;
import com.bralavan.screenreader.ui.MainActivity;

import app.reader.BackgroundTask2;
import app.reader.PickerTask;

import app.util.UtilsKt;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

// Mode 0 lists launcher apps; any other mode lists accessibility services other than this one.
public final class ServiceListTask implements Runnable {

    public final int mode;

    public final MainActivity activity;
    public final Function1 done;

    public ServiceListTask(MainActivity activity, Function1 done, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.done = done;
    }

    @Override
    public final void run() {
        Function1 done = this.done;
        switch (mode) {
            case 0:
                int[] navGroupLabels = MainActivity.navGroupLabels;
                MainActivity this$0 = activity;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Intrinsics.checkNotNullParameter(done, "$done");
                PackageManager pm = this$0.getPackageManager();
                Intent launcherQuery = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
                Intrinsics.checkNotNullExpressionValue(launcherQuery, "addCategory(...)");
                // Flags 0: every activity answering MAIN with the LAUNCHER category.
                Iterable iterable = pm.queryIntentActivities(launcherQuery, 0);
                Intrinsics.checkNotNullExpressionValue(iterable, "queryIntentActivities(...)");
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                for (Object obj : iterable) {
                    ResolveInfo it = (ResolveInfo) obj;
                    // Pair first is the package name, second is the label as a String.
                    CharSequence loadLabel = it.activityInfo.packageName;
                    CharSequence loadLabel2 = it.loadLabel(pm).toString();
                    arrayList.add(new Pair(loadLabel, loadLabel2));
                }
                // Keeps only the first entry of each package.
                HashSet seen = new HashSet();
                ArrayList filtered = new ArrayList();
                for (Object obj2 : arrayList) {
                    // HashSet.add is false for a repeat, so the first match in query order wins; a
                    // package with two launcher activities keeps only the first label.
                    if (seen.add(((Pair) obj2).getFirst())) {
                        filtered.add(obj2);
                    }
                }
                // Sorted after de-duplication with ItemComparator(0).
                List apps = CollectionsKt.sortedWith(filtered, new ItemComparator(0));
                // The sorted list is delivered through BackgroundTask2 on the main handler
                // together with done.
                this$0.mainHandler.post(new BackgroundTask2(this$0, apps, done, 4));
                break;
            default:
                int[] navGroupLabels2 = MainActivity.navGroupLabels;
                MainActivity this$02 = activity;
                Intrinsics.checkNotNullParameter(this$02, "this$0");
                Intrinsics.checkNotNullParameter(done, "$done");
                // Flattened name of this app's ReaderService, used to leave it out of the list.
                String self = new ComponentName(this$02, ReaderService.class).flattenToString();
                Intrinsics.checkNotNullExpressionValue(self, "flattenToString(...)");
                Regex pattern = ComponentFilters.COMPONENT_PATTERN;
                String str = Settings.Secure.getString(this$02.getContentResolver(), "enabled_accessibility_services");
                // The setting is null when unset, so "" is parsed instead; a null parse result
                // becomes an empty list.
                if (str == null) {
                    str = "";
                }
                List listParseComponentList = ComponentFilters.parseComponentList(str);
                if (listParseComponentList == null) {
                    listParseComponentList = CollectionsKt.emptyList();
                }
                List enabled = listParseComponentList;
                Iterable iterable2 = UtilsKt.getAccessibilityServices(this$02);
                ArrayList filtered2 = new ArrayList();
                Iterator it2 = iterable2.iterator();
                while (it2.hasNext()) {
                    Object next2 = it2.next();
                    Regex PATTERN = ComponentFilters.COMPONENT_PATTERN;
                    // Each entry's first item is taken as a component string. Both sides go
                    // through normalizeComponent so they are compared in the same form.
                    String strNormalizeComponent = ComponentFilters.normalizeComponent((String) ((Pair) next2).getFirst());
                    // true ^ equal means not equal, so every service except this app's own is
                    // kept.
                    if (true ^ Intrinsics.areEqual(strNormalizeComponent, ComponentFilters.normalizeComponent(self))) {
                        filtered2.add(next2);
                    }
                }

                // done is cast to RuleEditAction here. Any other Function1 passed with a
                // non-zero mode throws ClassCastException.
                this$02.mainHandler.post(new PickerTask(filtered2, this$02, enabled, (RuleEditAction) done, 2));
                break;
        }
    }
}
