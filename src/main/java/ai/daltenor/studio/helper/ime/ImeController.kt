/*
 * Switches the device's default input method to this helper's own IME for a limited time and then
 * puts the previous one back. enable records the prior default and whether our IME was already
 * enabled, issues the shell commands, and arms a timer that restores after requestedMs.
 * duringCommit holds off that timer while any block runs and re-arms it when the last block ends.
 * pending, timer and commits are all guarded by this instance's monitor, and recover replays a
 * marker left on disk by an earlier run.
 */
package ai.daltenor.studio.helper.ime

import ai.daltenor.studio.helper.device.ScheduledTask
import ai.daltenor.studio.helper.device.UiImeSystem
import ai.daltenor.studio.helper.protocol.HelperException

import android.os.SystemClock

import java.io.File

internal class ImeController(
    private val system: UiImeSystem,
    private val ownId: String,
    private val marker: ImeMarker,
    private val scheduler: ImeMarker,
) {
    private var commits = 0
    private var timer: ScheduledTask? = null
    private var pending: ImeMarker.Pending? = null
    private var requestedMs = 5_000L

    /**
     * A repeat call while a switch is pending only extends the timer and returns the values
     * recorded first, so our own IME is never saved as the "previous" one.
     */
    fun enable(requested: Long): Enabled = synchronized(this) {
        requestedMs = requested
        val current = pending
        if (current != null) {
            arm(requestedMs)
            return Enabled(current.previous, current.wasEnabled)
        }
        val previous = system.defaultIme().orEmpty()
        val enabled = system.enabledImes().contains(ownId)
        val created = ImeMarker.Pending(previous, enabled, System.currentTimeMillis())
        // The marker is written before any shell command, so a crash partway through still leaves
        // enough on disk for recover to undo the switch.
        marker.write(created)
        pending = created
        arm(requestedMs)
        system.shell.run("ime enable $ownId")
        system.shell.run("ime set $ownId")
        // If selection never takes effect, restoreLocked undoes the enable and deletes the marker
        // before the error is raised.
        if (!waitFor { system.defaultIme() == ownId }) {
            restoreLocked()
            throw HelperException("failed", "il sistema non ha selezionato la tastiera di servizio")
        }
        waitFor { system.ownReady() }
        Enabled(previous, enabled)
    }

    fun restore(): String = synchronized(this) { restoreLocked() }

    /** At start, a marker left by an earlier run is restored as if that run had asked for it. */
    fun recover(): String = synchronized(this) {
        pending = marker.read()
        restoreLocked()
    }

    /**
     * commits counts blocks in progress; block itself runs outside the lock, so only the counter
     * and timer updates are synchronized.
     */
    fun <T> duringCommit(block: () -> T): T {
        synchronized(this) {
            commits++
            timer?.cancel()
            timer = null
        }
        try {
            return block()
        } finally {
            synchronized(this) {
                commits--
                if (commits == 0 && pending != null) arm(requestedMs)
            }
        }
    }

    private fun restoreLocked(): String {
        val shell = system.shell
        timer?.cancel()
        timer = null
        // An empty result means nothing was pending, so restore and recover do nothing in that
        // case.
        val current = pending ?: return ""
        if (system.defaultIme() == ownId) {
            // An empty previous means no default was recorded, so the system default is reinstated
            // instead.
            if (current.previous.isEmpty()) shell.run("ime reset")
            else shell.run("ime set ${current.previous}")
            if (!waitFor { system.defaultIme() != ownId }) {
                shell.run("ime reset")
                waitFor { system.defaultIme() != ownId }
            }
        }
        if (!current.wasEnabled) shell.run("ime disable $ownId")
        pending = null
        (marker.backing as File).delete()
        return current.previous
    }

    private fun arm(delayMs: Long) {
        timer?.cancel()
        timer = scheduler.schedule(delayMs) {
            synchronized(this) {
                // The timer re-checks commits under the lock because a commit may have started
                // after the task was scheduled.
                if (commits == 0) restoreLocked()
            }
        }
    }

    /**
     * Polls up to 60 times at 50 ms intervals, plus one final check, so it gives up after about 3
     * seconds.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        repeat(60) {
            if (condition()) return true
            SystemClock.sleep(50)
        }
        return condition()
    }

    class Enabled(val previous: String, val wasEnabled: Boolean)
}
