package app.actions;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickAdapter implements AdapterView.OnItemClickListener {
    public final n.l_2 listener;

    public ItemClickAdapter(n.l_2 listener) {
        this.listener = listener;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        n.l_2 onClick = this.listener;
        o.e_2.e(onClick, "$onClick");
        // Only the position is forwarded, boxed as an Integer. The view and row id are dropped.
        onClick.b(Integer.valueOf(position));
    }
}
