/*
 * Turns one command from the native core into UI: a local or global action menu, a search or edit
 * prompt, the gesture practice overlay, or the notification history. run() branches on kind and
 * uses text as the payload, treating null as empty: menu entries, prefilled prompt text or a
 * gesture name. Each branch of the when block returns, so only kind 2 reaches the notification
 * code, and unknown kinds do nothing. Picks and typed text go back to the core, keyed by listId,
 * through listener objects or Core.call.
 */
package app.reader

import android.os.Build
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.Log
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.lite.R
import com.bralavan.screenreader.service.ReaderService
import com.bralavan.screenreader.ui.MainActivity
import app.actions.ActionCatalog
import app.actions.ReaderSettings
import org.json.JSONArray

/** Shows the dialog, menu or practice banner that a core command asks for. */
class CommandTask(
    val service: ReaderService,
    val kind: Int,
    val listId: Long,
    val text: String?,
) : Runnable {
    override fun run() {
        val targetWindowId = text ?: ""
        when (kind) {
            3, 5 -> { // Local (3) or global action menu, one entry per line.
                // Empty lines are dropped, so lines "A", "" and "B" give two entries. The dialog's
                // listener later gets this same list, which keeps each shown line at the same
                // index as its raw entry.
                val phonetic = targetWindowId.split('\n').filter { it.isNotEmpty() }
                val lines =
                    phonetic.map { phoneme ->
                        if (phoneme.startsWith("GRAN:")) {
                            val labels = ReaderSettings.GRANULARITY_LABEL_IDS
                            val index = phoneme.substring(5).toIntOrNull() ?: 0
                            service.getString(
                                R.string.mn_gran,
                                service.getString(if (index in 0..15) labels[index] else labels[0]),
                            )
                        } else {
                            val ipa = phoneme
                            // Other entries show the catalog title of the action with that label.
                            // With no match, or a titleId of 0, the raw entry is shown.
                            val name =
                                ActionCatalog.actions
                                    .find { it.label == ipa }
                                    ?.titleId
                                    ?: 0
                            if (name != 0) service.getString(name) else ipa
                        }
                    }
                service.sounds.play(76)

                // The title is mn_local for kind 3 and mn_global for kind 5. The listener gets a
                // copy of the raw entries along with listId, so a pick maps back to the core's own
                // string.
                @Suppress("DEPRECATION")
                ReaderUtils.showChoiceDialog(
                    service,
                    service.getString(
                        if (kind == 3) R.string.mn_local else R.string.mn_global,
                    ),
                    lines,
                    DelayedPostLambda(service, listId, ArrayList(phonetic)),
                )
                return
            }

            4 -> { // SEARCH_PROMPT
                @Suppress("DEPRECATION")
                val dialogTitle = service.getString(R.string.mn_search)
                // The prompt is prefilled with the payload. The submitted value is cast to String
                // and sent as EV_SEARCH for listId, and the reply is ignored.
                ReaderUtils.showTextInputDialog(
                    service,
                    dialogTitle,
                    targetWindowId,
                    { query: Any? -> Core.call(Core.EV_SEARCH, listId, 0, query as String) },
                )
                return
            }

            7 -> { // PRACTICE_GESTURE
                // A negative listId starts practice. Otherwise an empty payload ends it, and any
                // other payload reports a detected gesture.
                if (listId < 0) {
                    // Start practice mode.
                    service.practiceMode = true

                    service.setTouchExplorationFlag(true)
                    service.updateHoldWatch()
                    // The same diagnostics text is spoken through the core and shown in the banner
                    // under the practice_on line. The exit button gets LazyAction(4, service).
                    val diagnostics = service.engineStatus()
                    Log.i("FSR-TIC", "practice start: $diagnostics")
                    Core.speak(diagnostics, true, false)
                    val banner =
                        @Suppress("DEPRECATION")
                        service.getString(
                            R.string.practice_banner,
                            "${service.getString(R.string.practice_on)}\n$diagnostics",
                        )
                    ReaderUtils.showOverlay(
                        service,
                        banner,
                        @Suppress("DEPRECATION") service.getString(R.string.practice_exit),
                        LazyAction(4, service),
                    )
                } else if (targetWindowId.isEmpty()) {
                    // Ending clears the practice flag and touch exploration before it touches the
                    // overlay, so both are reset even when no overlay is showing.
                    service.practiceMode = false
                    service.setTouchExplorationFlag(false)
                    service.updateHoldWatch()
                    val overlay = ReaderUtils.overlayLayout ?: return
                    try {
                        // A failing removeView is ignored, so the three shared overlay references
                        // below are always cleared once an overlay existed.
                        ReaderUtils.overlayWindowManager?.removeView(overlay)
                    } catch (ignored: Throwable) {
                    }
                    ReaderUtils.overlayLayout = null
                    ReaderUtils.overlayText = null
                    ReaderUtils.overlayWindowManager = null
                } else {
                    // Show the detected gesture without leaving practice mode.
                    val readable =
                        MainActivity.gestureLabels[targetWindowId]
                            ?.let { service.getString(it) }
                            ?: targetWindowId
                    // The label is eng_src_own when voiceSource is 1 and eng_src_system for any
                    // other value. The gesture shows its gestureLabels label, or its raw name when
                    // it has none.
                    val sourceLabel =
                        @Suppress("DEPRECATION")
                        service.getString(
                            if (service.voiceSource == 1) {
                                R.string.eng_src_own
                            } else {
                                R.string.eng_src_system
                            },
                        )

                    @Suppress("DEPRECATION")
                    var spoken = service.getString(R.string.practice_detected, readable) + " " + sourceLabel

                    // The swipe length is added only when hold_pct_say is set, a length was
                    // recorded (not negative) and the swipe is under 1500 ms old. Resetting it to
                    // -1 reports each swipe at most once. Example: a 42 mm swipe 300 ms ago
                    // appends the practice_mm text for 42.
                    val distance = service.lastSwipeMm
                    if (Core.flag("hold_pct_say") &&
                        distance >= 0 &&
                        SystemClock.uptimeMillis() - service.lastSwipeMs < 1500
                    ) {
                        spoken += " " + service.getString(R.string.practice_mm, distance)
                        service.lastSwipeMm = -1
                    }
                    val visibleDetails = spoken + "\n" + service.diagnosticText()
                    Log.i(
                        "FSR-TIC",
                        "practice: $targetWindowId via ${
                            if (service.voiceSource == 1) {
                                "own"
                            } else {
                                "system"
                            }
                        }; ${service.diagnosticText()}",
                    )
                    // An open overlay is updated in place, including its content description and,
                    // from API 28, the pane title. Otherwise practice mode is turned back on and a
                    // new overlay opens, with LazyAction(5, service) on its exit button.
                    if (ReaderUtils.overlayLayout != null) {
                        val content =
                            @Suppress("DEPRECATION")
                            service.getString(R.string.practice_banner, visibleDetails)
                        ReaderUtils.overlayText?.apply {
                            text = content
                            contentDescription = content
                            if (Build.VERSION.SDK_INT >= 28) {
                                ReaderUtils.overlayLayout?.accessibilityPaneTitle = content
                            }
                        }
                    } else {
                        service.practiceMode = true
                        service.setTouchExplorationFlag(true)
                        ReaderUtils.showOverlay(
                            service,
                            @Suppress("DEPRECATION")
                            service.getString(R.string.practice_banner, visibleDetails),
                            @Suppress("DEPRECATION") service.getString(R.string.practice_exit),
                            LazyAction(5, service),
                        )
                    }
                    // Only the short report is spoken; the overlay also shows diagnosticText.
                    service.speech.speak(spoken, true, 0, 0, 0)
                }
                return
            }

            1 -> { // EDIT_PROMPT
                @Suppress("DEPRECATION")
                val dialogTitle = service.getString(R.string.lb_dialog)
                ReaderUtils.showTextInputDialog(
                    service,
                    dialogTitle,
                    targetWindowId,
                    CoreCallLambda(listId),
                )
                return
            }

            else -> {}
        }

        // Each handled kind has returned by now, so only kind 2, the notification history,
        // continues.
        if (kind != 2) return
        val notifications =
            try {
                // Core.call gives null while the core isn't loaded, which is read as "[]", and bad
                // JSON yields an empty array. Either way NOTIF_LAST runs instead of a dialog.
                JSONArray(Core.call(Core.EV_NOTIF_LIST, 0, 0, null) ?: "[]")
            } catch (ignored: Throwable) {
                JSONArray()
            }
        if (notifications.length() == 0) Core.run("{\"type\":\"NOTIF_LAST\"}", false) else {
            val lines =
                ArrayList<String>()
                    .apply {
                        for (item in 0 until notifications.length()) {
                            val notification = notifications.getJSONObject(item)
                            // A 60 000 ms minimum resolution keeps the relative time in minutes or
                            // larger units.
                            val whenText =
                                DateUtils
                                    .getRelativeTimeSpanString(
                                        notification.optLong("t"),
                                        System.currentTimeMillis(),
                                        60_000L,
                                    ).toString()
                            // Blank fields are skipped: app "Mail", an empty title and text "Hi"
                            // give "Mail, Hi, " followed by the time text.
                            val parts =
                                arrayOf(
                                    notification.optString("app"),
                                    notification.optString("title"),
                                    notification.optString("text"),
                                    whenText,
                                ).filter { it.isNotBlank() }
                            add(parts.joinToString(", "))
                        }
                    }
            @Suppress("DEPRECATION")
            ReaderUtils.showChoiceDialog(
                service,
                service.getString(R.string.nt_history),
                lines,
                ActionLambda(notifications, service, lines, 0),
            )
        }
    }
}
