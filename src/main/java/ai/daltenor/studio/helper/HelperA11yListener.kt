package ai.daltenor.studio.helper

import ai.daltenor.studio.helper.device.UiAutomationDeviceEventListener
import ai.daltenor.studio.helper.device.UiAutomationDeviceListenerCloser

/**
 * Tiene registrato l'ascoltatore degli eventi di accessibilita' finche' almeno una sessione li
 * vuole, e lo toglie quando nessuna li vuole piu'.
 */
class HelperA11yListener(val helper: Helper) {
    private var closer: UiAutomationDeviceListenerCloser? = null

    @Synchronized
    fun update() {
        val wanted = helper.connections.any { it.a11yEvents && !it.closed }
        val device = helper.services.device
        if (wanted && closer == null) {
            device.automation.setOnAccessibilityEventListener(UiAutomationDeviceEventListener(this))
            closer = UiAutomationDeviceListenerCloser(device)
        } else if (!wanted) {
            closer?.close()
            closer = null
        }
    }
}
