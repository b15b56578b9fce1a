/*
 * Supplies list rows built from pairs of main text and optional second text. The list is read from
 * source once at construction and again on every notifyDataSetChanged call, so callers must call
 * that after the underlying data changes. Rows are built in code as a vertical LinearLayout
 * holding two TextViews and are reused through convertView; the second line is hidden when its
 * text is null or empty.
 */
package app.actions

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Adapter over the list supplied by [source], reloaded on each
 * [notifyDataSetChanged]. [ui] provides the context and sizing for list rows.
 */
internal class EntryListAdapter(
    private val source: () -> List<Pair<String, String?>>,
    private val ui: UiBuilder
) : BaseAdapter() {

    /**
     * Snapshot of source that getCount, getItem and getView all read; it stays stale until
     * notifyDataSetChanged replaces it.
     */
    private var items: List<Pair<String, String?>> = source()

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): Any = items[position]
    /**
     * Ids are positions, so they are not stable across reloads.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A reused row is assumed to come from buildRow: child 0 is the main text and child 1 the
        // second line.
        val row = convertView as? LinearLayout ?: buildRow()
        (row.getChildAt(0) as TextView).text = items[position].first
        (row.getChildAt(1) as TextView).text = items[position].second.orEmpty()
        // Example: ("Name", "") and ("Name", null) both hide the second line, while ("Name", "x")
        // shows it.
        val hasTrail = items[position].second?.isNotEmpty() == true
        row.getChildAt(1).visibility = if (hasTrail) View.VISIBLE else View.GONE
        return row
    }

    override fun notifyDataSetChanged() {
        // Reload before super so observers see the new count when they redraw.
        items = source()
        super.notifyDataSetChanged()
    }

    private fun buildRow(): LinearLayout {
        val row = LinearLayout(ui.context).apply {
            orientation = LinearLayout.VERTICAL
            // Row height and padding are in dp; the text sizes below use sp so they follow the
            // user's font scale.
            minimumHeight = ui.dp(56)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(10))
        }
        val top = TextView(ui.context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f) }
        val bottom = TextView(ui.context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            alpha = 0.8f
        }
        row.addView(top)
        row.addView(bottom)
        return row
    }
}
