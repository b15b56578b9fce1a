/*
 * Produces a value on demand from one stored source, with kind choosing how: a byte stream, an
 * offset number, an audio item, a notification-read event, or a view's integer tag.
 */
package app.reader

import android.widget.CheckedTextView
import com.bralavan.screenreader.core.Core
import app.actions.AudioItem
import java.io.ByteArrayInputStream
import org.json.JSONObject

/** Shared supplier; [kind] selects what is produced from [source]. */
class SwitchSupplier(
    val kind: Int,
    val source: Any,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> ByteArrayInputStream(source as ByteArray)
            @Suppress("UNCHECKED_CAST")
            1 -> 900 + ((source as () -> Any?)() as Int? ?: -1)
            2 -> source as AudioItem
            3 -> {
                Core.call(Core.EV_NOTIF_READ, (source as JSONObject).optLong("id"))
                Unit
            }
            else -> (source as CheckedTextView).tag as? Int
        }
    }
}
