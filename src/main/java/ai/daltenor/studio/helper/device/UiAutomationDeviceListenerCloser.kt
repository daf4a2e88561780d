/*
 * Detaches the accessibility event listener from the device's UiAutomation on close.
 */
package ai.daltenor.studio.helper.device

class UiAutomationDeviceListenerCloser(val device: UiAutomationDevice) : AutoCloseable {

    override fun close() {
        device.automation.setOnAccessibilityEventListener(null)
    }
}
