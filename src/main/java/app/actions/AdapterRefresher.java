package app.actions;

import android.widget.BaseAdapter;

import app.basics.Unit;
import app.functions.Action;
import app.runtime.LambdaBase;

/**
 * Tells the adapter its data changed. Every mode does the same thing.
 */
public final class AdapterRefresher extends LambdaBase implements Action {
    public final int mode;
    public final BaseAdapter adapter;

    public AdapterRefresher(BaseAdapter adapter, int mode) {
        super(0);
        this.mode = mode;
        this.adapter = adapter;
    }

    @Override
    public Object run() {
        switch (this.mode) {
            case 0:
                this.adapter.notifyDataSetChanged();
                return Unit.INSTANCE;
            default:
                this.adapter.notifyDataSetChanged();
                return Unit.INSTANCE;
        }
    }
}
