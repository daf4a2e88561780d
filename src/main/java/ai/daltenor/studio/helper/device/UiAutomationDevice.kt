package ai.daltenor.studio.helper.device

import ai.daltenor.studio.helper.HelperErrors
import ai.daltenor.studio.helper.ime.ImeMarker
import ai.daltenor.studio.helper.tree.PixelRect
import ai.daltenor.studio.helper.tree.RawWindow
import ai.daltenor.studio.helper.tree.ScreenVisibleWindow
import ai.daltenor.studio.helper.tree.WindowComparator
import ai.daltenor.studio.helper.tree.WindowKind
import android.app.UiAutomation
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display
import android.view.accessibility.AccessibilityNodeInfo

class UiAutomationDevice(
    val context: Context,
    val automation: UiAutomation,
    val shell: ImeMarker
) {
    val apiLevel: Int = Build.VERSION.SDK_INT

    val displayManager: DisplayManager =
        context.getSystemService(DisplayManager::class.java)

    // Stato condiviso dell'attesa delle radici in windows().
    val rootWait = ImeMarker(6.toByte())

    /**
     * Real metrics give the full display size in pixels, without subtracting system decorations.
     */
    fun display(): DisplayInfo {
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
        val metrics = DisplayMetrics()
        display.getRealMetrics(metrics)
        return DisplayInfo(
            display.displayId,
            metrics.widthPixels,
            metrics.heightPixels,
            metrics.densityDpi,
            display.rotation
        )
    }

    fun windows(composeTags: Boolean): List<RawWindow> {
        val info = display()
        val screen = PixelRect(0, 0, info.width, info.height)
        // A null window list is treated as empty.
        fun read(): List<RawWindow> =
            automation.windows.orEmpty().map { AccessibilityRawWindow(it, composeTags, info.height) }
        // Rilegge le finestre finche' pending() non e' vuoto, al massimo 30 volte
        // a 100 ms; dopo l'ultimo tentativo le pendenti entrano nell'insieme.
        // Dall'insieme escono gli id delle finestre sparite o che hanno una radice.
        return synchronized(rootWait) {
            var current = read()
            var attempts = 0
            // At most 30 rereads, about 3 s of sleeping in total.
            while (attempts < 30 && rootWait.pending(current).isNotEmpty()) {
                SystemClock.sleep(100)
                attempts++
                current = read()
            }
            @Suppress("UNCHECKED_CAST")
            val ids = rootWait.backing as HashSet<Int>
            // attempts is 30 only if windows were still pending after the last read.
            if (attempts == 30) {
                ids.addAll(rootWait.pending(current))
            }
            ids.retainAll(current.map { it.id }.toSet())
            for (w in current) {
                if (w.root != null) ids.remove(w.id)
            }
            current
        }
            // Un'applicazione attiva la cui radice non risulta visibile viene
            // avvolta in ScreenVisibleWindow con l'area dello schermo.
            .map { w ->
                if (w.kind == WindowKind.APPLICATION && w.active) {
                    val root = w.root
                    if (root != null && !root.visibleToUser) ScreenVisibleWindow(w, screen) else w
                } else w
            }
            .toMutableList().sortedWith(WindowComparator(0.toByte()))
    }

    data class Snapshot(val text: String, val hint: Boolean, val password: Boolean)

    companion object {
        @JvmStatic
        fun snapshot(info: AccessibilityNodeInfo): Snapshot? {
            // refresh() false means the node is no longer valid.
            if (info.refresh()) {
                return Snapshot(info.text?.toString() ?: "", info.isShowingHintText, info.isPassword)
            }
            HelperErrors.fail("stale_ref", "il campo e' sparito dopo la scrittura")
        }
    }
}
