package ai.daltenor.studio.helper.device

import android.app.UiAutomation
import android.view.MotionEvent

/** Inietta gli eventi di tocco attraverso la UiAutomation, aspettando che siano consegnati. */
class MotionSink(val automation: UiAutomation) {
    fun inject(event: MotionEvent): Boolean = automation.injectInputEvent(event, true)
}
