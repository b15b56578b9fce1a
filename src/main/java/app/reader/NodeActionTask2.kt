/*
 * Runs one node action for the reader service: scrolling a node, clicking or long-clicking it, or
 * sending a picked menu entry to the core. Two constructors fill the same four fields. target
 * holds the service for kinds 0 and 1, or the entry list for kind 2. Scrolls and clicks first try
 * an accessibility action and fall back when it fails.
 */
package app.reader

import android.graphics.Rect
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

/**
 * Node work: scroll (kind 0), click or long click (kind 1), or running
 * an entry picked from a menu list (kind 2).
 */
class NodeActionTask2 : Runnable {
    val kind: Int
    val id: Long
    val target: Any
    val arg: Int

    constructor(id: Long, names: ArrayList<String>, index: Int) {
        kind = 2
        this.id = id
        target = names
        arg = index
    }

    /**
     * arg is the scroll direction for kind 0, and the action code for kind 1, where 6 means long
     * click.
     */
    constructor(service: ReaderService, id: Long, arg: Int, kind: Int) {
        this.kind = kind
        target = service
        this.id = id
        this.arg = arg
    }

    override fun run() {
        when (kind) {
            0 -> {
                val service = target as ReaderService
                var handled = false
                val source = service.findNodeById(id)
                if (source != null) {
                    // Forward or backward scroll is tried first. If the node refuses or throws,
                    // the ACTION_SCROLL_DOWN or ACTION_SCROLL_UP id is tried. A positive arg means
                    // forward or down; zero or a negative arg means backward or up.
                    val motion =
                        if (arg > 0) {
                            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                        } else {
                            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                        }
                    handled =
                        try {
                            source.performAction(motion)
                        } catch (ignored: Throwable) {
                            false
                        }
                    if (!handled) {
                        try {
                            handled =
                                source.performAction(
                                    if (arg > 0) {
                                        AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN.id
                                    } else {
                                        AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP.id
                                    },
                                )
                        } catch (ignored: Throwable) {
                        }
                    }
                }
                // A missing node, or both scroll actions failing, only reports EV_SCROLL_RESULT
                // for the id, with no follow-up work.
                if (!handled) {
                    Core.call(Core.EV_SCROLL_RESULT, id)
                    return
                }
                DiagnosticLog.verbosity++
                // High half is the window id, low half the node id.
                val targetWindowId = (id shr 32).toInt()
                // toInt keeps the low 32 bits, so id 0x0000000500000007 gives window 5 and node 7.
                val targetNodeId = id.toInt()
                val uptime = SystemClock.uptimeMillis()
                // Every delay is added to one uptime snapshot, so the ReaderTasks fire at those
                // offsets from now rather than stacking. The GestureProbe follows 800 ms after
                // posting.
                for (offset in ReaderService.tapDelaysMs) {
                    service.walkerHandler.postAtTime(
                        ReaderTask(
                            service,
                            targetWindowId,
                            targetNodeId,
                            2,
                        ),
                        offset + uptime,
                    )
                }
                service.walkerHandler.postDelayed(
                    GestureProbe(service, id, 0),
                    800,
                )
            }

            1 -> {
                val service = target as ReaderService
                val longTap = arg == 6
                if (!longTap) {
                    // A plain click first lets FocusNav activate its selected item and stops if
                    // that works. Long clicks skip this step.
                    if (FocusNav.lastNode != null && FocusNav.activateSelected(service)) {
                        return
                    }
                }
                val source = service.findNodeById(id)
                if (source != null) {
                    val handled =
                        try {
                            source.performAction(
                                if (longTap) {
                                    AccessibilityNodeInfo.ACTION_LONG_CLICK
                                } else {
                                    AccessibilityNodeInfo.ACTION_CLICK
                                },
                            )
                        } catch (ignored: Throwable) {
                            false
                        }
                    // If the node's click fails or throws, a tap over its on-screen bounds is
                    // posted to the main handler instead. A missing node does nothing.
                    if (!handled) {
                        val bounds = Rect()
                        source.getBoundsInScreen(bounds)
                        service.mainHandler.post(RectTapTask(service, bounds, longTap))
                    }
                }
            }

            else -> {
                @Suppress("UNCHECKED_CAST")
                val commands = target as List<String>
                // arg must be an index into the entry list. The chosen string goes to the core as
                // EV_MENU_RUN with the id.
                val command = commands[arg]
                Core.call(Core.EV_MENU_RUN, id, 0, command)
            }
        }
    }
}
