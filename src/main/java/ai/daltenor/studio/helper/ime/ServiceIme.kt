/*
 * Runs a keyboard with no keys that takes its text from a local socket. onCreate binds the socket
 * and starts a daemon thread that serves one connection at a time: it reads one frame, posts
 * commitText to the main thread and answers with the outcome. onDestroy closes the socket, which
 * makes accept() fail and ends the thread.
 */
package ai.daltenor.studio.helper.ime

import ai.daltenor.studio.helper.`Helper$$ExternalSyntheticLambda2`
import ai.daltenor.studio.helper.protocol.Json
import ai.daltenor.studio.helper.protocol.read
import android.inputmethodservice.InputMethodService
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.os.Handler
import java.io.IOException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * La tastiera di servizio: senza tasti; scrive nel campo a cui e' collegata il testo che
 * ServiceImeInput le manda sul socket [SOCKET].
 */
class ServiceIme : InputMethodService() {
    private var server: LocalServerSocket? = null

    override fun onCreate() {
        super.onCreate()
        val socket = LocalServerSocket(SOCKET)
        server = socket
        thread(isDaemon = true, name = "daltenor-helper-ime") {
            while (true) {
                val client = try {
                    socket.accept()
                } catch (e: IOException) {
                    // accept() throws once onDestroy has closed the server socket, and this is the
                    // loop's only exit.
                    break
                }
                try {
                    client.use { serve(it) }
                } catch (e: Exception) {
                    // Una richiesta malformata chiude solo la sua connessione.
                }
            }
        }
    }

    private fun serve(client: LocalSocket) {
        // A connection that closes without sending anything gets no reply.
        val frame = read(client.inputStream) ?: return
        val text = (Json.parse(frame) as Map<*, *>)["text"] as String
        // The commit is posted to the main looper. The FutureTask lets this socket thread wait for
        // its result, which is false when no input connection is present.
        val commit = FutureTask { currentInputConnection?.commitText(text, 1) == true }
        Handler(mainLooper).post(commit)
        // If the commit has not run within 3 seconds, get throws, and the loop's catch closes the
        // connection without a reply.
        val reply = if (commit.get(3, TimeUnit.SECONDS)) "ok" else "nessun campo collegato alla tastiera"
        `Helper$$ExternalSyntheticLambda2`(client.outputStream, client, 0.toByte()).invoke(reply)
    }

    override fun onDestroy() {
        server?.close()
        super.onDestroy()
    }

    companion object {
        const val ID = "ai.daltenor.studio.helper/.ime.ServiceIme"
        const val SOCKET = "daltenor-helper-ime"
    }
}
