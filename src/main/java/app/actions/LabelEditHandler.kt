package app.actions

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.lite.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Label rename/remove.
 *
 * [which]:
 *  0 = the rename text listener; [payload] is the labels array and
 *      [index] the row being renamed
 *  1 = the row choice listener; [payload] is the label object and [index]
 *      its position in the labels array; choice 0 renames, any other removes
 */
internal class LabelEditHandler private constructor(
    private val which: Int,
    private val owner: ReaderSettings,
    private val payload: Any,
    private val index: Int
) : (Any?) -> Unit {

    /** RENAME mode closure: labels array + index. */
    constructor(labels: JSONArray, index: Int, owner: ReaderSettings) :
        this(0, owner, labels, index)

    /** CHOICE mode closure: label object + index. */
    constructor(owner: ReaderSettings, label: JSONObject, index: Int) :
        this(1, owner, label, index)

    override fun invoke(input: Any?) {
        when (which) {
            0 -> {
                val name = input as String
                // A blank name leaves the label unchanged. Otherwise the name is trimmed before it
                // is stored.
                if (name.isBlank()) return Unit
                val labels = payload as JSONArray
                labels.getJSONObject(index).put("label", name.trim().toString())
                // The whole labels array is sent each time, not only the edited row.
                Core.call(
                    Core.EV_LABELS_SET, 0L, 0,
                    JSONObject().put("labels", labels).toString()
                )
                owner.activity.renderTopScreen()
            }
            else -> {
                val choice = (input as Number).toInt()
                // Labels are reloaded here, so index must still point to the same label in this
                // fresh array. The payload object only supplies the text that prefills the rename
                // dialog.
                val labels = loadLabels()
                val activity = owner.activity
                if (choice == 0) {
                    activity.uiBuilder.showInputDialog(
                        owner.text(R.string.lb_dialog),
                        (payload as JSONObject).optString("label"), null, false,
                        LabelEditHandler(labels, index, owner)
                    )
                } else {
                    // JSONArray.remove shifts every later label down by one.
                    labels.remove(index)
                    Core.call(
                        Core.EV_LABELS_SET, 0L, 0,
                        JSONObject().put("labels", labels).toString()
                    )
                    activity.toast(owner.text(R.string.lb_removed))
                    activity.renderTopScreen()
                }
            }
        }
        return Unit
    }
}
