package ai.daltenor.studio.helper.device

import java.util.concurrent.ScheduledFuture

/** Un'azione programmata dallo scheduler; cancel() la toglie se non e' ancora partita. */
class ScheduledTask(val future: ScheduledFuture<*>) {
    fun cancel() {
        future.cancel(false)
    }
}
