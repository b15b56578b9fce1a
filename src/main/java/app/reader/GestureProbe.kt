/*
 * Runnable whose step chooses its job. Step 0 re-reads a scrolled node and reports a scroll
 * result. Any other step checks once whether touches have reached the app's own gesture recognizer
 * and switches back to Android gestures if none have.
 */
package app.reader

import android.util.Log
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

class GestureProbe(
    val service: ReaderService,
    val snapshot: Long,
    val step: Int,
) : Runnable {
    override fun run() {
        when (step) {
            0 -> {
                // snapshot carries two ints: the high and the low half
                service.rereadScrolledNode((snapshot shr 32).toInt(), snapshot.toInt())
                // Decrements pendingCount but clamps it at 0, so an extra run cannot drive the
                // counter negative.
                val remaining = DiagnosticLog.pendingCount - 1
                DiagnosticLog.pendingCount = if (remaining >= 0) remaining else 0
                Core.call(Core.EV_SCROLL_RESULT, snapshot, 1)
            }
            else -> {
                // Both branches below set startupPending, so this check runs only once.
                if (!service.startupPending) {
                    val recognizer = service.tracker
                    if (recognizer != null && recognizer.isRegistered) {
                        // On this path snapshot holds an earlier TouchBridge.eventCount. For
                        // example, snapshot 12 with the count still 12 means no touches arrived,
                        // while a count of 15 logs 3 events.
                        if (TouchBridge.eventCount.toLong() == snapshot) {
                            Log.w("FSR-TIC", "own recognizer: NO touches delivered by this device (state=${TouchBridge.controllerState}); back to Android gestures")
                            service.startupPending = true
                            DiagnosticLog.logLine("own engine: NO touches delivered (state=${TouchBridge.controllerState}); back to Android gestures")
                            Core.setFlag("own_gestures", false)
                            service.refreshGestureMode()
                        } else {
                            Log.i("FSR-TIC", "own recognizer: touches arrive (${TouchBridge.eventCount.toLong() - snapshot} events)")
                            service.startupPending = true
                        }
                    }
                }
            }
        }
    }
}
