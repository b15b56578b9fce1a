/*
 * Wraps a BaseAdapter in a no-argument Kotlin function, so a caller can pass a list refresh around
 * as a callback. Invoking it calls notifyDataSetChanged on the wrapped adapter and returns Unit
 * for every mode value.
 */
package app.actions;

import android.widget.BaseAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AdapterRefresher extends Lambda implements Function0 {
    public final int mode;
    public final BaseAdapter adapter;

    public AdapterRefresher(BaseAdapter adapter, int mode) {
        super(0);
        this.mode = mode;
        this.adapter = adapter;
    }

    @Override
    public Object invoke() {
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
