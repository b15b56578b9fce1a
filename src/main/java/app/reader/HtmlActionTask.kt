/*
 * Runs one web navigation step. It looks up the node by id and asks it to move to the next element
 * (positive direction) or the previous one, of the type named by itemTypeNames[mode]. When the
 * node is missing, refuses or throws, it reports EV_WEB_NAV_FAILED with the mode to the core.
 */
package app.reader

import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

/** Moves to the next or previous HTML element of the chosen type. */
class HtmlActionTask(
    val service: ReaderService,
    val node: Long,
    val direction: Int,
    val mode: Int,
) : Runnable {
    override fun run() {
        val source = service.findNodeById(node)
        var handled = false
        val argument = Bundle()
        // mode is clamped to 0..6, so 9 uses entry 6 and -1 uses entry 0.
        argument.putString(
            "ACTION_ARGUMENT_HTML_ELEMENT_STRING",
            ReaderService.itemTypeNames[mode.coerceIn(0, 6)],
        )
        if (source != null) {
            val action =
                if (direction > 0) {
                    AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT
                } else {
                    AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT
                }
            handled =
                try {
                    source.performAction(action, argument)
                } catch (ignored: Throwable) {
                    false
                }
        }
        if (!handled) Core.call(Core.EV_WEB_NAV_FAILED, 0, mode)
    }
}
