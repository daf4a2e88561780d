/*
 * Each method casts backing to the one type it needs, so an instance answers only the calls that
 * match how it was built, and any other call fails with a ClassCastException. The map accessors
 * validate decoded request parameters and throw invalid_params errors. read and write persist a
 * Pending record as JSON. run executes shell commands through UiAutomation, schedule delegates to
 * a scheduled executor, and pending filters window ids against the stored set.
 */
package ai.daltenor.studio.helper.ime

import ai.daltenor.studio.helper.`ExecutorRunner$$ExternalSyntheticLambda0`
import ai.daltenor.studio.helper.`ExecutorRunner$$ExternalSyntheticLambda1`
import ai.daltenor.studio.helper.`HelperServer$$ExternalSyntheticLambda1`
import ai.daltenor.studio.helper.Lane
import ai.daltenor.studio.helper.device.ScheduledTask
import ai.daltenor.studio.helper.failRequest
import ai.daltenor.studio.helper.input.Finger
import ai.daltenor.studio.helper.input.Sample
import ai.daltenor.studio.helper.protocol.HelperException
import ai.daltenor.studio.helper.protocol.Json
import ai.daltenor.studio.helper.protocol.stringify
import ai.daltenor.studio.helper.tree.RawWindow
import ai.daltenor.studio.helper.tree.WindowKind

import android.app.UiAutomation
import android.os.ParcelFileDescriptor

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Wraps a backing object whose kind depends on the constructor: the IME marker file, a parameter map,
 * a shell, a scheduler, a set of window ids or the per-lane executors.
 */
class ImeMarker(val backing: Any) {
    /**
     * Kind 2 builds a one-thread scheduler that drops cancelled tasks from its queue, and kind 6
     * builds an empty id set. Any other value builds one single-thread executor per lane except
     * INLINE.
     */
    constructor(kind: Byte) : this(
        when (kind.toInt()) {
            2 -> ScheduledThreadPoolExecutor(1, `HelperServer$$ExternalSyntheticLambda1`(2.toByte())).apply {
                removeOnCancelPolicy = true
            }
            6 -> HashSet<Int>()
            else -> Lane.entries.filter { it != Lane.INLINE }.associateWith { lane ->
                Executors.newSingleThreadExecutor(`ExecutorRunner$$ExternalSyntheticLambda0`(lane))
            }
        }
    )

    constructor(check: () -> Boolean) : this(check as Any)

    /**
     * A missing or null key yields default, while a present value of another type is rejected.
     */
    fun boolean(key: String, default: Boolean): Boolean {
        val value = (backing as Map<*, *>)[key] ?: return default
        if (value !is Boolean) throw invalid(key, "booleano")
        return value
    }

    /**
     * Long values are widened, so 3 reads as 3.0. A missing key fails because null is neither
     * type.
     */
    fun double(key: String): Double {
        val value = (backing as Map<*, *>)[key]
        if (value is Long) return value.toDouble()
        if (value !is Double) throw invalid(key, "numero")
        return value
    }

    /**
     * 3000000000 parses as a valid Long but exceeds Int.MAX_VALUE (2147483647), so it is rejected.
     */
    fun int(key: String): Int {
        val value = long(key)
        if (value < Int.MIN_VALUE || value > Int.MAX_VALUE) throw invalid(key, "intero a 32 bit")
        return value.toInt()
    }

    /**
     * Missing and explicit null both give null; any other value goes through the same checks as
     * int.
     */
    fun intOrNull(key: String): Int? {
        if ((backing as Map<*, *>)[key] == null) return null
        return int(key)
    }

    fun list(key: String): List<*> =
        (backing as Map<*, *>)[key] as? List<*> ?: throw invalid(key, "array")

    fun long(key: String): Long {
        val value = (backing as Map<*, *>)[key]
        if (value !is Long) throw invalid(key, "intero")
        return value
    }

    /**
     * as? turns both a missing key and a non-string into the same invalid error.
     */
    fun string(key: String): String =
        (backing as Map<*, *>)[key] as? String ?: throw invalid(key, "stringa")

    fun stringOrNull(key: String): String? {
        val value = (backing as Map<*, *>)[key] ?: return null
        if (value !is String) throw invalid(key, "stringa")
        return value
    }

    /**
     * A missing file or a document without a string previous gives null. An absent wasEnabled
     * defaults to true, so restoring will not disable the IME, and an absent at defaults to 0.
     */
    fun read(): Pending? {
        val file = backing as File
        if (!file.exists()) return null
        val value = Json.parse(file.readText())
        val entries = value as? Map<*, *> ?: return null
        val previous = entries["previous"] as? String ?: return null
        return Pending(
            previous = previous,
            wasEnabled = entries["wasEnabled"] as? Boolean ?: true,
            at = entries["at"] as? Long ?: 0L,
        )
    }

    /**
     * Writing to a sibling .tmp file and renaming it means a reader never sees a half-written
     * marker; a failed rename is reported as failed.
     */
    fun write(pending: Pending) {
        val file = backing as File
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(stringify(linkedMapOf(
            "previous" to pending.previous,
            "wasEnabled" to pending.wasEnabled,
            "at" to pending.at,
        )))
        if (!tmp.renameTo(file)) failRequest("failed", "marcatura IME non scritta")
    }

    /**
     * Reads the command's whole output until the stream ends, decodes it as UTF-8, and closes the
     * descriptor through use.
     */
    fun run(command: String): String =
        ParcelFileDescriptor.AutoCloseInputStream((backing as UiAutomation).executeShellCommand(command)).use { it.readBytes().decodeToString() }

    fun schedule(delayMs: Long, action: () -> Unit): ScheduledTask {
        val future = (backing as ScheduledThreadPoolExecutor).schedule(`ExecutorRunner$$ExternalSyntheticLambda1`(action, 3.toByte()), delayMs, TimeUnit.MILLISECONDS)
        return ScheduledTask(future)
    }

    /**
     * Keeps application windows with no root whose id is not in the set and that are active or
     * focused. If only one application window exists, it qualifies even when it is neither active
     * nor focused.
     */
    fun pending(windows: List<RawWindow>): List<Int> =
        windows.filter { it.kind == WindowKind.APPLICATION }
            .filter { it.root == null && it.id !in (backing as HashSet<Int>) && (it.active || it.focused || windows.count { other -> other.kind == WindowKind.APPLICATION } == 1) }
            .map { it.id }

    /**
     * at holds wall-clock milliseconds; ImeController fills it from System.currentTimeMillis.
     */
    data class Pending(val previous: String, val wasEnabled: Boolean, val at: Long)

    companion object {
        @JvmStatic
        fun invalid(key: String, type: String): HelperException =
            HelperException("invalid_params", "'$key' deve essere un $type")

        /**
         * Each finger's index in the sample becomes its id, and its coordinates are converted to
         * Float.
         */
        @JvmStatic
        fun positions(sample: Sample): ArrayList<Finger> =
            sample.fingers.mapIndexedTo(ArrayList(sample.fingers.size)) { index, position ->
                Finger(index, position.first.toFloat(), position.second.toFloat())
            }
    }
}
