package ai.daltenor.studio.helper.input

import android.view.InputDevice
import android.view.MotionEvent

/**
 * Trasforma due campioni consecutivi negli eventi di tocco che il telefono si aspetta: prima
 * le dita che si alzano (pointer up, up per l'ultima), poi un move se le altre si sono mosse,
 * poi le dita nuove (down per la prima, pointer down per le altre).
 */
class InputCoordinator {

    fun step(from: List<Finger>, to: List<Finger>, downTime: Long, eventTime: Long): List<MotionEvent> {
        val events = ArrayList<MotionEvent>()
        val down = from.toMutableList()
        for (finger in from) {
            if (to.any { it.id == finger.id }) continue
            val index = down.indexOfFirst { it.id == finger.id }
            val action = if (down.size == 1) MotionEvent.ACTION_UP
            else MotionEvent.ACTION_POINTER_UP or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            events.add(event(down, action, downTime, eventTime))
            down.removeAt(index)
        }
        val moved = down.map { kept -> to.first { it.id == kept.id } }
        if (moved.isNotEmpty() && moved != down) {
            down.clear()
            down.addAll(moved)
            events.add(event(down, MotionEvent.ACTION_MOVE, downTime, eventTime))
        }
        for (finger in to) {
            if (down.any { it.id == finger.id }) continue
            down.add(finger)
            val action = if (down.size == 1) MotionEvent.ACTION_DOWN
            else MotionEvent.ACTION_POINTER_DOWN or ((down.size - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            events.add(event(down, action, downTime, eventTime))
        }
        return events
    }

    private fun event(fingers: List<Finger>, action: Int, downTime: Long, eventTime: Long): MotionEvent {
        val properties = Array(fingers.size) { i ->
            MotionEvent.PointerProperties().apply {
                id = fingers[i].id
                toolType = MotionEvent.TOOL_TYPE_FINGER
            }
        }
        val coords = Array(fingers.size) { i ->
            MotionEvent.PointerCoords().apply {
                x = fingers[i].x
                y = fingers[i].y
                pressure = 1f
                size = 1f
            }
        }
        return MotionEvent.obtain(
            downTime, eventTime, action, fingers.size, properties, coords,
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0
        )
    }
}
