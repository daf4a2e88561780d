@file:JvmName("CaptureMain")

package ai.daltenor.studio.helper.capture

import ai.daltenor.studio.helper.protocol.stringify
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import kotlin.system.exitProcess

/**
 * Entry point del processo `app_process` del capture server.
 *
 * Argomenti a coppie:
 *   --socket NOME --max-edge N --bitrate N --max-fps N [--control stdin]
 *
 * - Prepara il main-looper e lo shell runtime, poi crea e avvia il CaptureServer.
 * - Stampa su stdout un'unica riga JSON `{ready,pid,socket,codec,...}` unita ai
 *   campi restituiti da CaptureServer.start(); in caso di errore una riga
 *   `{ready:false,error}` ed exit(1).
 * - Esce quando viene chiesto lo stop, dopo 15 s senza che nessun consumatore
 *   si sia mai connesso, o 3 s dopo l'uscita dell'ultimo consumatore.
 */
fun main(args: Array<String>) {
    // Arguments are read as name/value pairs. A missing required flag or an odd argument count
    // throws here, outside both try blocks, so no JSON line is printed.
    val opts = args.toList().chunked(2).associate { it[0] to it[1] }
    val config = CaptureServer.Config(
        socketName = opts.getValue("--socket"),
        maxEdge = opts.getValue("--max-edge").toInt(),
        bitrate = opts.getValue("--bitrate").toInt(),
        maxFps = opts.getValue("--max-fps").toInt(),
        allowedUids = setOf(Process.ROOT_UID, Process.SHELL_UID),
        controlStdin = opts["--control"] == "stdin"
    )

    Looper.prepareMainLooper()

    // reportFailure never returns, so after these two blocks server and attachInfo are always set,
    // and any failure yields only the ready:false line and exit 1.
    val server = try {
        ShellRuntime.install()
        CaptureServer(config)
    } catch (e: Exception) {
        reportFailure(e)
    }
    val attachInfo = try {
        server.start()
    } catch (e: Exception) {
        reportFailure(e)
    }
    // I campi restituiti da start() vengono uniti dopo quelli fissi.
    println(stringify(linkedMapOf<String, Any?>(
        "ready" to true,
        "pid" to Process.myPid(),
        "socket" to config.socketName,
        "codec" to "h264"
    ).apply { putAll(attachInfo) }))
    System.out.flush()

    // Primo consumatore entro 15 s altrimenti idle exit; dopo l'ultimo
    // consumatore uscito, 3 s di finestra per una riconnessione, poi stop
    // pipeline + exit.
    val startedAt = SystemClock.elapsedRealtime()
    // The loop polls every 200 ms, so the 15 s and 3 s limits can be passed by up to one sleep.
    while (!server.stopRequested.get()) {
        Thread.sleep(200)
        val now = SystemClock.elapsedRealtime()
        if (
            (!server.everConsumed && now - startedAt > 15_000) ||
            (server.everConsumed && server.consumers.isEmpty() &&
                now - server.lastConsumerGone > 3_000)
        ) break
    }
    // Chiude i consumatori prima di tirare giu' la pipeline.
    server.stopRequested.set(true)
    for (consumer in server.consumers) consumer.close()
    server.stopPipeline()
    exitProcess(0)
}

// Fallimento prima di `ready`: un'unica riga JSON su stdout, poi exit(1).
private fun reportFailure(e: Exception): Nothing {
    // The message is the class simple name plus the message, e.g. "IOException: null" when the
    // exception has none.
    val msg = "${e.javaClass.simpleName}: ${e.message}"
    println(stringify(linkedMapOf<String, Any?>("ready" to false, "error" to msg)))
    System.out.flush()
    exitProcess(1)
}
