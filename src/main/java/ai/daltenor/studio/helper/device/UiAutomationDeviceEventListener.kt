/*
 * Turns UiAutomation accessibility events into JSON lines and sends them to each open connection
 * that has a11yEvents set. Only window state changes and content changes are forwarded. Content
 * events are throttled through a per-package timestamp map held by the shared helper, so the
 * throttle applies across all connections at once.
 */
package ai.daltenor.studio.helper.device

import ai.daltenor.studio.helper.HelperA11yListener
import ai.daltenor.studio.helper.protocol.stringify
import android.app.UiAutomation
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent

/**
 * Inoltra gli eventi di stato finestra e di contenuto alle connessioni che li
 * hanno chiesti; gli eventi di contenuto dello stesso pacchetto a meno di
 * 100 ms dal precedente vengono scartati.
 */
class UiAutomationDeviceEventListener(val handler: HelperA11yListener) : UiAutomation.OnAccessibilityEventListener {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val type = when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> "window_state"
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> "content_changed"
            else -> null
        } ?: return
        val a11yEvent = A11yEvent(type, event.packageName?.toString() ?: "", SystemClock.uptimeMillis())
        val helper = handler.helper
        if (a11yEvent.type == "content_changed") {
            synchronized(helper.lastContentEvent) {
                val last = helper.lastContentEvent[a11yEvent.pkg]
                // Example: events for one package arrive at 1000, 1080 and 1110 ms. The one at
                // 1080 is dropped and the stored time stays 1000, so the one at 1110 passes.
                // Events with no package all share the "" slot.
                if (last != null && a11yEvent.timestamp - last < 100L) return
                helper.lastContentEvent[a11yEvent.pkg] = a11yEvent.timestamp
            }
        }
        val payload = linkedMapOf<String, Any?>(
            "event" to "a11y",
            "type" to a11yEvent.type,
            "pkg" to a11yEvent.pkg,
            "ts" to a11yEvent.timestamp
        )
        // The line is serialized once, and the same string goes to every matching connection.
        val line = stringify(payload)
        for (connection in helper.connections) {
            if (connection.a11yEvents && !connection.closed) {
                connection.send(line)
            }
        }
    }
}
