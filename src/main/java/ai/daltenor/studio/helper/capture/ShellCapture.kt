package ai.daltenor.studio.helper.capture

import ai.daltenor.studio.helper.`ExecutorRunner$$ExternalSyntheticLambda1`
import ai.daltenor.studio.helper.`HelperServer$$ExternalSyntheticLambda1`
import ai.daltenor.studio.helper.failRequest
import ai.daltenor.studio.helper.ime.ImeMarker
import ai.daltenor.studio.helper.protocol.Json
import android.app.UiAutomation
import android.os.ParcelFileDescriptor
import java.io.IOException
import java.io.OutputStream

/**
 * Avvia il capture server ([main] di CaptureMain) come un proprio `app_process` della shell con
 * `--control stdin`, ne legge la riga ready e tiene il suo stdin per fermarlo.
 */
class ShellCapture(val shell: ImeMarker) {
    private var ready: Map<String, Any?> = emptyMap()
    private var stdin: OutputStream? = null
    private var drain: Thread? = null

    /** I campi della riga ready; con una cattura gia' in corso, quelli della cattura in corso. */
    @Synchronized
    fun start(maxEdge: Int, bitrate: Int, maxFps: Int): Map<String, Any?> {
        if (drain?.isAlive == true) return ready
        val command = "CLASSPATH=${System.getProperty("java.class.path")} app_process / " +
            "ai.daltenor.studio.helper.capture.CaptureMain --socket $SOCKET --max-edge $maxEdge " +
            "--bitrate $bitrate --max-fps $maxFps --control stdin"
        val (out, input) = (shell.backing as UiAutomation).executeShellCommandRw(command)
        val reader = ParcelFileDescriptor.AutoCloseInputStream(out).bufferedReader()
        val control = ParcelFileDescriptor.AutoCloseOutputStream(input)
        val line = reader.readLine()
        @Suppress("UNCHECKED_CAST")
        val fields = line?.let { Json.parse(it) as? Map<String, Any?> }
        if (fields?.get("ready") != true) {
            control.close()
            reader.close()
            failRequest("failed", fields?.get("error") as? String ?: "il capture server non e' partito: ${line ?: "nessuna risposta"}")
        }
        // Il resto dell'output del capture server viene solo svuotato.
        drain = `HelperServer$$ExternalSyntheticLambda1`(1.toByte())
            .newThread(`ExecutorRunner$$ExternalSyntheticLambda1`(reader, 2.toByte())).apply { start() }
        stdin = control
        ready = fields
        return fields
    }

    /** Chiede lo stop alla cattura in corso; false se non ce n'era una. */
    @Synchronized
    fun stop(): Boolean {
        val control = stdin ?: return false
        stdin = null
        val running = drain?.isAlive == true
        try {
            control.write("stop\n".toByteArray())
            control.close()
        } catch (e: IOException) {
            // Il capture server e' gia' uscito.
        }
        return running
    }

    companion object {
        const val SOCKET = "daltenor-capture"
    }
}
