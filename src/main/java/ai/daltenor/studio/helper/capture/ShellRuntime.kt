package ai.daltenor.studio.helper.capture

import android.app.ActivityThread
import android.content.Context

/**
 * Il runtime di un processo `app_process` della shell: un contesto di sistema per arrivare ai
 * servizi (display, ...). Dove il processo ha gia' un'applicazione si usa quella.
 */
object ShellRuntime {
    lateinit var context: Context

    @JvmStatic
    fun install() {
        context = ActivityThread.currentApplication() ?: ActivityThread.systemMain().systemContext
    }
}
