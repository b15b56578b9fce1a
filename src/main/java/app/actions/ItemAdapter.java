/*
 * List adapter that shows a list of AudioItem entries as single TextView rows, each with the title
 * and an optional duration. getView recycles any TextView it is handed. A newly built row is
 * styled once and attached to the activity's overlay host with a callback over the same item list.
 * Every row is then tagged with its current position before its text is set.
 */
package app.actions;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralavan.screenreader.ui.MainActivity;

import app.reader.JsonCallback;
import app.reader.SpeechUtil;

import java.util.ArrayList;
import java.util.Arrays;

public final class ItemAdapter extends BaseAdapter {
    /**
     * Shared with the JsonCallback attached to each new row, so changes to this list are seen by
     * both the adapter and the callbacks. After a change, notifyDataSetChanged is needed to
     * redraw.
     */
    public final ArrayList items;
    public final MainActivity activity;

    public ItemAdapter(ArrayList items, MainActivity activity) {
        super();
        this.items = items;
        this.activity = activity;
    }

    @Override
    public Object getItem(int pos) {
        Object item = this.items.get(pos);
        // The list is untyped; every element is expected to be an AudioItem, otherwise this cast
        // throws.
        return (AudioItem) item;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int pos) {
        return (long) pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        // Android may pass null or a view of another type. Only a TextView is reused; anything
        // else leads to building a fresh row.
        if (convertView instanceof TextView) {
            view = (TextView) convertView;
        } else {
            view = null;
        }

        ArrayList items = this.items;
        if (view == null) {
            MainActivity activity = this.activity;
            view = new TextView(activity);
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, and gravity 16 is Gravity.CENTER_VERTICAL.
            // Height and padding go through the UI builder's dp conversion, so rows scale with
            // screen density.
            view.setTextSize(2, 17.0F);
            view.setMinHeight(activity.getUiBuilder().dp(56));
            view.setGravity(16);
            view.setPadding(activity.getUiBuilder().dp(16), activity.getUiBuilder().dp(8),
                    activity.getUiBuilder().dp(16), activity.getUiBuilder().dp(8));
            // The overlay attachment happens only when the view is created, not on reuse. A
            // recycled row therefore keeps the callback it was first given.
            activity.getOverlayHost().attach(view, null, new JsonCallback(view, items, 3));
        }

        // The position is refreshed on every bind because a recycled view now shows a different
        // row than when it was created.
        view.setTag(Integer.valueOf(position));
        AudioItem item = (AudioItem) items.get(position);
        long durationMs = item.durationMs;
        String label = item.title;
        if (durationMs > 0L) {
            // Rounded to whole seconds; "Ns" below a minute, otherwise "M:SS".
            long seconds = (durationMs + 500) / 1000;
            String time;
            if (seconds < 60L) {
                time = seconds + "s";
            } else {
                Object[] args = new Object[1];
                long minutes = seconds / 60;
                args[0] = seconds % 60;
                time = minutes + ":" + String.format("%02d", Arrays.copyOf(args, 1));
            }
            // A duration of zero or less leaves the label as the bare title. Otherwise the title,
            // ", " and the time string are passed to SpeechUtil.concat3.
            label = SpeechUtil.concat3(label, ", ", time);
        }
        view.setText(label);
        return view;
    }
}
