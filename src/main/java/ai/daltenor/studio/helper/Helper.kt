package ai.daltenor.studio.helper

import ai.daltenor.studio.helper.device.AccessibilityRawNode
import ai.daltenor.studio.helper.device.ScheduledTask
import ai.daltenor.studio.helper.device.UiAutomationDevice
import ai.daltenor.studio.helper.device.children
import ai.daltenor.studio.helper.ime.ImeMarker
import ai.daltenor.studio.helper.input.Finger
import ai.daltenor.studio.helper.input.Sample
import ai.daltenor.studio.helper.lease.Lease
import ai.daltenor.studio.helper.protocol.HelperException
import ai.daltenor.studio.helper.protocol.Json
import ai.daltenor.studio.helper.protocol.stringify
import ai.daltenor.studio.helper.tree.Located
import ai.daltenor.studio.helper.tree.NodeMapper
import ai.daltenor.studio.helper.tree.NodeType
import ai.daltenor.studio.helper.tree.PixelRect
import ai.daltenor.studio.helper.tree.RawNode
import ai.daltenor.studio.helper.tree.RawWindow
import ai.daltenor.studio.helper.tree.ScreenVisibleNode
import ai.daltenor.studio.helper.tree.ScreenVisibleWindow
import ai.daltenor.studio.helper.tree.WindowComparator
import ai.daltenor.studio.helper.tree.WindowKind
import ai.daltenor.studio.helper.tree.typeOf
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService

/**
 * Il cuore dell'helper: legge le richieste delle sessioni, le esegue sulla loro corsia e
 * risponde; tiene le sessioni aperte e rilascia tutto quando resta senza sessioni.
 */
class Helper(@JvmField val services: Services) {
    @JvmField val connections = CopyOnWriteArrayList<Connection>()
    @JvmField val lastContentEvent = HashMap<String, Long>()
    val a11y = HelperA11yListener(this)
    private var idleTask: ScheduledTask? = null

    init {
        armIdle()
    }

    /** Un frame di una sessione: errori di forma rispondono subito, il resto va alla sua corsia. */
    fun handle(connection: Connection, frame: String) {
        var id: Any? = null
        try {
            val request = Json.parse(frame) as? Map<*, *> ?: failRequest("invalid_request", "la richiesta deve essere un oggetto")
            id = request["id"]
            val method = request["method"] as? String ?: failRequest("invalid_request", "'method' deve essere una stringa")
            val params = request["params"] ?: emptyMap<String, Any?>()
            if (params !is Map<*, *>) throw ImeMarker.invalid("params", "oggetto")
            val lane = LANES[method] ?: failRequest("unknown_request", "richiesta sconosciuta '$method'")
            val task = `Helper$$ExternalSyntheticLambda25`(this, connection, id, method, ImeMarker(params))
            if (lane == Lane.INLINE) {
                task.invoke()
            } else {
                @Suppress("UNCHECKED_CAST")
                val lanes = services.runner.backing as Map<Lane, ExecutorService>
                lanes.getValue(lane).execute(`ExecutorRunner$$ExternalSyntheticLambda1`(task, 0.toByte()))
            }
        } catch (e: Json.ParseException) {
            connection.send(stringify(error(id, "invalid_json", e.message)))
        } catch (e: HelperException) {
            connection.send(stringify(error(id, e.code, e.message)))
        }
    }

    /** Esegue una richiesta e manda la risposta, o l'errore con il suo codice. */
    fun run(connection: Connection, id: Any?, method: String, params: ImeMarker) {
        val reply = try {
            linkedMapOf<String, Any?>("id" to id, "result" to call(connection, method, params))
        } catch (e: HelperException) {
            error(id, e.code, e.message)
        } catch (e: Exception) {
            error(id, "failed", "${e.javaClass.simpleName}: ${e.message}")
        }
        if (!connection.closed) connection.send(stringify(reply))
    }

    fun close(connection: Connection) {
        connection.closed = true
        connections.remove(connection)
        a11y.update()
        if (connections.isEmpty()) armIdle()
    }

    private fun call(connection: Connection, method: String, params: ImeMarker): Any? = when (method) {
        "hello" -> hello(connection, params)
        "display" -> services.device.display().let {
            linkedMapOf("displayId" to it.displayId, "width" to it.width, "height" to it.height,
                "densityDpi" to it.densityDpi, "rotation" to it.rotation)
        }
        "tree" -> tree(params)
        "events" -> {
            connection.a11yEvents = params.boolean("a11y", true)
            a11y.update()
            linkedMapOf("a11y" to connection.a11yEvents)
        }
        "gesture" -> gesture(params)
        "type" -> type(params)
        "restoreIme" -> linkedMapOf("previous" to services.ime.restore())
        "capture" -> services.capture.start(params.int("maxEdge"), params.int("bitrate"), params.int("maxFps"))
        "captureStop" -> linkedMapOf("stopped" to services.capture.stop())
        else -> failRequest("unknown_request", "richiesta sconosciuta '$method'")
    }

    private fun hello(connection: Connection, params: ImeMarker): Map<String, Any?> {
        connection.brokerId = params.string("brokerId")
        connection.brokerVersion = params.stringOrNull("brokerVersion") ?: ""
        connection.pid = params.long("pid")
        val ttl = params.intOrNull("ttlMs")?.toLong()
        val reply = linkedMapOf<String, Any?>("apiLevel" to services.device.apiLevel)
        when (val lease = services.lease.acquire(connection.brokerId, connection.brokerVersion, connection.pid, ttl)) {
            Lease.Granted -> reply["granted"] = true
            is Lease.Busy -> reply += linkedMapOf("granted" to false, "holder" to linkedMapOf(
                "brokerId" to lease.holder.brokerId,
                "brokerVersion" to lease.holder.brokerVersion,
                "pid" to lease.holder.pid,
                "startedAt" to lease.holder.startedAt,
            ))
        }
        return reply
    }

    /** Le finestre dall'alto; i nodi sotto una finestra piu' alta sono coperti. */
    private fun tree(params: ImeMarker): Map<String, Any?> {
        val includeInvisible = params.boolean("includeInvisible", false)
        val maxDepth = params.intOrNull("maxDepth") ?: 100
        val paths = params.boolean("paths", false)
        val density = services.device.display().densityDpi
        val above = ArrayList<PixelRect>()
        val windows = ArrayList<Map<String, Any?>>()
        var nextId = 0
        for (window in services.device.windows(true)) {
            val mapper = NodeMapper(density, includeInvisible, maxDepth, ArrayList(above), nextId)
            val root = window.root?.let { mapper.node(it, 0, rootType(window), null, false, if (paths) ArrayList<Int>() else null) }
            nextId = mapper.nextId
            val b = window.bounds
            windows.add(linkedMapOf(
                "kind" to window.kind.wire,
                "id" to window.id,
                "pkg" to window.pkg,
                "title" to window.title,
                "layer" to window.layer,
                "bounds" to linkedMapOf("x" to b.x, "y" to b.y, "w" to b.w, "h" to b.h),
                "root" to root?.toJson(),
            ))
            above.add(window.covering)
        }
        return linkedMapOf("windows" to windows)
    }

    private fun gesture(params: ImeMarker): Map<String, Any?> {
        val samples = params.list("samples").map { sample(it) }
        if (samples.isEmpty()) throw ImeMarker.invalid("samples", "array non vuoto")
        var previous: List<Finger> = emptyList()
        var downTime = 0L
        var last = samples[0].t
        // Dopo l'ultimo campione tutte le dita si alzano.
        for (sample in samples + Sample(samples.last().t, emptyList())) {
            services.sleeper.invoke(sample.t - last)
            last = sample.t
            val fingers = ImeMarker.positions(sample)
            val now = SystemClock.uptimeMillis()
            if (previous.isEmpty()) downTime = now
            for (event in services.input.step(previous, fingers, downTime, now)) {
                services.touchSink.inject(event)
                event.recycle()
            }
            previous = fingers
        }
        return linkedMapOf("samples" to samples.size)
    }

    private fun sample(value: Any?): Sample {
        val sample = ImeMarker(value as? Map<*, *> ?: throw ImeMarker.invalid("samples", "array di oggetti"))
        val fingers = sample.list("fingers").map {
            val finger = ImeMarker(it as? Map<*, *> ?: throw ImeMarker.invalid("fingers", "array di oggetti {x, y}"))
            finger.double("x") to finger.double("y")
        }
        return Sample(sample.long("t"), fingers)
    }

    /** Scrive nel campo con la tastiera di servizio e risponde con lo stato del campo. */
    private fun type(params: ImeMarker): Map<String, Any?> {
        val text = params.string("text")
        val path = params.list("path").map { it as? Long ?: throw ImeMarker.invalid("path", "array di interi") }
        val located = locate(params.intOrNull("windowId"), path)
        val node = located.node as RawNode
        val info = ((node as? ScreenVisibleNode)?.node ?: node).let { (it as AccessibilityRawNode).info }
        info.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
        services.ime.enable((params.intOrNull("restoreMs") ?: 5_000).toLong())
        services.ime.duringCommit { services.imeInput.commit(text) }
        val snapshot = UiAutomationDevice.snapshot(info)!!
        // Di un campo password si dice solo la lunghezza, come nell'albero.
        return if (snapshot.password) {
            linkedMapOf("textLength" to snapshot.text.length, "hint" to snapshot.hint, "password" to true)
        } else {
            linkedMapOf("text" to snapshot.text, "hint" to snapshot.hint, "password" to false)
        }
    }

    /**
     * Il nodo al percorso (indici tra i figli contati come nei path dell'albero) nella finestra
     * data, o senza id in quella con il focus.
     */
    private fun locate(windowId: Int?, path: List<Long>): Located {
        val windows = services.device.windows(false)
        val candidates = windows.map { (it as? ScreenVisibleWindow)?.window ?: it }.toMutableList()
            .sortedWith(WindowComparator(1.toByte()))
            .filter { windowId == null || it.id == windowId }
            .toMutableList().take()
        val chosen = candidates.firstOrNull() ?: failRequest("not_found", "nessuna finestra ${windowId ?: ""}")
        val window = windows.first { it.id == chosen.id }
        var node = window.root ?: failRequest("not_found", "la finestra ${window.id} non ha radice")
        var type = rootType(window)
        var inWeb = false
        for (index in path) {
            // Come NodeMapper: dentro una web view contano tutti i figli.
            inWeb = inWeb || type == NodeType.WEB_VIEW
            node = node.children.filter { inWeb || it.visibleToUser }.getOrNull(index.toInt())
                ?: failRequest("not_found", "nessun nodo al percorso [${path.joinToString(", ")}]")
            type = typeOf(node, type)
        }
        return Located(window, node, ArrayList(path))
    }

    /** Il tipo della radice di una finestra: `Application` per un'applicazione, se no `Window`. */
    private fun rootType(window: RawWindow): NodeType =
        if (window.kind == WindowKind.APPLICATION) NodeType.APPLICATION else NodeType.WINDOW

    /** Senza sessioni per idleReleaseMs l'helper rilascia tastiera e cattura e termina. */
    private fun armIdle() = synchronized(this) {
        idleTask?.cancel()
        idleTask = services.scheduler.schedule(services.idleReleaseMs) {
            if (connections.isEmpty()) {
                services.ime.restore()
                services.capture.stop()
                services.terminate.run()
            }
        }
    }

    private fun error(id: Any?, code: String, message: String?): Map<String, Any?> =
        linkedMapOf("id" to id, "error" to linkedMapOf("code" to code, "message" to message))

    companion object {
        val LANES = mapOf(
            "hello" to Lane.INLINE,
            "display" to Lane.INLINE,
            "events" to Lane.INLINE,
            "tree" to Lane.TREE,
            "gesture" to Lane.INPUT,
            "type" to Lane.IME,
            "restoreIme" to Lane.IME,
            "capture" to Lane.CAPTURE,
            "captureStop" to Lane.CAPTURE,
        )
    }
}
