package ai.daltenor.studio.helper

import ai.daltenor.studio.helper.ime.ServiceIme
import ai.daltenor.studio.helper.protocol.read
import ai.daltenor.studio.helper.protocol.stringify
import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.IOException

/**
 * Manda il testo alla tastiera di servizio sul suo socket locale: un frame `{"text":..}`, la
 * risposta e' "ok" o il motivo del rifiuto.
 */
class ServiceImeInput {

    fun commit(text: String) {
        LocalSocket().use { socket ->
            socket.connect(LocalSocketAddress(ServiceIme.SOCKET))
            `Helper$$ExternalSyntheticLambda2`(socket.outputStream, socket, 0.toByte()).invoke(stringify(linkedMapOf("text" to text)))
            val reply = read(socket.inputStream)
            if (reply != "ok") failRequest("failed", reply ?: "la tastiera di servizio non ha risposto")
        }
    }

    /** La tastiera di servizio e' su quando il suo socket accetta. */
    fun ready(): Boolean = try {
        LocalSocket().use { it.connect(LocalSocketAddress(ServiceIme.SOCKET)) }
        true
    } catch (e: IOException) {
        false
    }
}
