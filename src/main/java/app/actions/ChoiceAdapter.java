package app.actions;

import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import app.reader.SwitchSupplier;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;

/** Single-choice list adapter of UiBuilder.showListDialog: one checkable text row per label. */
public final class ChoiceAdapter extends BaseAdapter {
    public final ArrayList items;
    public final UiBuilder ui;
    /** Position checked when the list opens; the ListView keeps the check state from then on. */
    public final int checked;
    /** Gets each new row and a function that returns the position the row shows at that moment. */
    public final Function2 rowBinder;

    public ChoiceAdapter(ArrayList items, UiBuilder ui, int checked, Function2 rowBinder) {
        this.items = items;
        this.ui = ui;
        this.checked = checked;
        this.rowBinder = rowBinder;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = convertView instanceof CheckedTextView ? (CheckedTextView) convertView : null;
        if (row == null) {
            row = new CheckedTextView(ui.context);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
            row.setMinHeight(ui.dp(56));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
            TypedArray a = ui.context.obtainStyledAttributes(new int[]{android.R.attr.listChoiceIndicatorSingle});
            row.setCheckMarkDrawable(a.getDrawable(0));
            a.recycle();
            // Bound once per row; a recycled row reports the position it shows now.
            rowBinder.invoke(row, new SwitchSupplier(4, row));
        }
        row.setTag(Integer.valueOf(position));
        row.setText(String.valueOf(items.get(position)));
        return row;
    }
}
