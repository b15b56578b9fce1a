/*
 * Applies an import result to the screen. It replaces the entries of the shared items list with
 * found and tells the adapter. It then either shows the empty message or drops the status line
 * from root.
 */
package app.actions;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class ListRefreshTask implements Runnable {

    public final ArrayList items;
    public final List found;
    public final ItemAdapter adapter;
    public final TextView status;
    public final MainActivity activity;
    public final LinearLayout root;

    public ListRefreshTask(ArrayList items, List found, ItemAdapter adapter, TextView status, MainActivity activity, LinearLayout root) {
        this.items = items;
        this.found = found;
        this.adapter = adapter;
        this.status = status;
        this.activity = activity;
        this.root = root;
    }

    @Override
    public final void run() {
        int[] navGroupLabels = MainActivity.navGroupLabels;
        ArrayList items = this.items;
        Intrinsics.checkNotNullParameter(items, "$items");
        List found = this.found;
        Intrinsics.checkNotNullParameter(found, "$found");
        ItemAdapter adapter = this.adapter;
        Intrinsics.checkNotNullParameter(adapter, "$adapter");
        TextView status = this.status;
        Intrinsics.checkNotNullParameter(status, "$status");
        MainActivity this$0 = activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        LinearLayout root = this.root;
        Intrinsics.checkNotNullParameter(root, "$root");
        // The list is changed in place, so anything holding this same ArrayList sees the new
        // entries.
        items.clear();
        // found may be empty, and then the list ends up empty too.
        items.addAll(found);
        // Must follow the mutation so the adapter redraws from the refilled list.
        adapter.notifyDataSetChanged();
        // The status line stays only when nothing was found.
        if (found.isEmpty()) {
            status.setText(this$0.str(R.string.imp_empty));
        } else {
            // The view is detached from root rather than hidden.
            root.removeView(status);
        }
    }
}
