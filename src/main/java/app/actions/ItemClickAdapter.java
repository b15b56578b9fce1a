/*
 * Adapts a Kotlin one-argument function to an AdapterView item-click listener. Only the clicked
 * position is passed on, boxed as an Integer; the parent, view and row id are dropped.
 */
package app.actions;

import android.view.View;
import android.widget.AdapterView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ItemClickAdapter implements AdapterView.OnItemClickListener {
    public final Function1 listener;

    public ItemClickAdapter(Function1 listener) {
        this.listener = listener;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        Function1 onClick = this.listener;
        Intrinsics.checkNotNullParameter(onClick, "$onClick");
        onClick.invoke(Integer.valueOf(position));
    }
}
