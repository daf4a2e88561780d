@file:JvmName("Frames")

package ai.daltenor.studio.helper.protocol

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Un frame e' una riga UTF-8 chiusa da '\n', al piu' [MAX_FRAME] byte. */
const val MAX_FRAME = 1 shl 20

/**
 * Il prossimo frame senza il '\n' (e senza un '\r' finale), null a fine stream; un frame oltre
 * [MAX_FRAME] byte lancia [Frames$TooLarge]. Un ultimo frame senza '\n' vale comunque.
 */
fun read(input: InputStream): String? {
    val buffer = ByteArrayOutputStream()
    while (true) {
        val b = input.read()
        if (b == -1) return if (buffer.size() == 0) null else buffer.toString(Charsets.UTF_8)
        if (b == '\n'.code) {
            val line = buffer.toString(Charsets.UTF_8)
            return line.removeSuffix("\r")
        }
        if (buffer.size() >= MAX_FRAME) throw `Frames$TooLarge`(MAX_FRAME)
        buffer.write(b)
    }
}
