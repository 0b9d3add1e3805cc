/*
 * Stand-in for the display-management backend, the server that commands the displays. That server
 * is not part of this project and is not rebuilt here; this small program takes its place on the
 * local machine so the library can be run and watched. It has no canned answers: every answer
 * comes from files that the user puts in the data folder.
 *
 * Start:  java -cp <classpath> backend.BackendStandInKt <port> <dataDir>   (binds 127.0.0.1 only)
 * Point the library at it with a StandaloneConnectData serverUrl (and updateUrl) of
 * http://127.0.0.1:<port>/ ; the STOMP client then connects to ws://127.0.0.1:<port>/stomp/websocket?d=<token>.
 *
 * Path -> file rule (one rule for every route, query string ignored, path taken as sent):
 *   <METHOD> /<path>   is answered from   <dataDir>/<METHOD>/<path>.json   (body, application/json)
 *   and                                   <dataDir>/<METHOD>/<path>.status (optional, a number: the HTTP code)
 *   .json alone -> 200 with its body; .status alone -> that code, empty body (e.g. 204, 401);
 *   both -> that code with the body; neither -> a GET of /files/<name> serves <dataDir>/files/<name>
 *   (media and library jars, with Content-Length), anything else -> 404.
 *   Examples (DisplayAPI.kt, relative to the server URL):
 *     GET  api/v1.5/displays/pin                       -> GET/api/v1.5/displays/pin.json
 *     POST api/v1.5/displays/token | auth              -> POST/api/v1.5/displays/token.json | auth.json
 *     GET  api/v1.5/displays/ping | config | playlists | schedule | impressions/limits
 *     GET  api/v1.5/displays/advertisements/check      -> GET/api/v1.5/displays/advertisements/check.json
 *     GET  api/v1.5/displays/<frameId>/mediaplan        -> GET/api/v1.5/displays/7/mediaplan.json
 *     GET  api/v1.5/displays/recommendation-system/cot/reserv-playlists
 *     POST api/v1.5/displays/impressions | advertisements/load | advertisements/load/all
 *     POST api/v1.5/displays/recommendation-system/show | unshow | counts
 *     POST api/v1.5/displays/device-info | screenshot | position
 *     POST api/v1.5/displays/content/download-status | content/sync-ack
 *   OtsApi.kt takes full URLs (@Url): point them here and the same rule applies to their paths.
 *   UpdaterApi (relative to the updater URL): GET applications/versions -> GET/applications/versions.json,
 *     e.g. {"libraryNew":{"<commonApiVersion>":{"version":"9.0.0","android":"<url>","java":"http://127.0.0.1:<port>/files/lib.jar"}}}
 *
 * Recording: every non-GET request outside /stand-in/ has its body (bytes as received, multipart
 * included) written to <dataDir>/received/<yyyyMMdd-HHmmss-SSS>-<n>-<METHOD>-<path, '/' as '-'>.txt,
 * n counting requests since start. Every HTTP request prints "<METHOD> /<path> <code>" on stdout.
 *
 * STOMP over WebSocket, on /stomp/websocket and on any other path (StompTester): CONNECT/STOMP is
 * answered with CONNECTED (version 1.1), SUBSCRIBE/UNSUBSCRIBE are kept per session, DISCONNECT is
 * answered with RECEIPT, heart-beats (lone newlines) are ignored.
 *   POST /stand-in/send?destination=<dest>   the body goes as a MESSAGE frame (destination,
 *        subscription, message-id, content-type if the request has one) to every subscription whose
 *        destination is exactly <dest>; the answer is the number of frames sent.
 *   POST /stand-in/close?code=<n>            closes every WebSocket session with close code n
 *        (StompService: 1000 waits, 3000 stops the service, others reconnect); answers how many.
 *   Destinations the library subscribes to (StompService.kt), none carries the token or an id:
 *     /topic/displays/ping                     (any body; restarts the ping watchdog)
 *     /user/queue/display-config-changed       {"event":"frame"} reloads ads, schedule and playlist too
 *     /user/queue/display-playlist-changed     /user/queue/display-schedule-changed {"hasNewPlaylists":true}
 *     /user/queue/display-impressions-limits   /user/queue/display-request-screenshot
 *     /user/queue/display-sot-trigger          /user/queue/display-camera-state {"number":1,"broadcast":true,"endpoint":"..."}
 *   StompTester.kt subscribes to /ping.
 */
package backend

import fi.iki.elonen.NanoWSD
import fi.iki.elonen.NanoWSD.WebSocketFrame
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.system.exitProcess

class BackendStandIn(port: Int, private val dataDir: File) : NanoWSD("127.0.0.1", port) {

    private val sessions: MutableSet<StompSession> = ConcurrentHashMap.newKeySet()
    private val requestCount = AtomicLong()
    private val messageCount = AtomicLong()

    override fun openWebSocket(handshake: IHTTPSession): WebSocket = StompSession(handshake)

    override fun useGzipWhenAccepted(r: Response) = false

    override fun serveHttp(session: IHTTPSession): Response {
        val method = session.method.name
        val path = session.uri.trimStart('/')
        val body = ByteArray(session.headers["content-length"]?.toIntOrNull() ?: 0)
        DataInputStream(session.inputStream).readFully(body)
        val response = when {
            method == "POST" && path == "stand-in/send" -> relay(session, body)
            method == "POST" && path == "stand-in/close" -> closeAll(session)
            else -> {
                if (method != "GET") record(method, path, body)
                answer(method, path)
            }
        }
        println("$method /$path ${response.status.requestStatus}")
        return response
    }

    private fun answer(method: String, path: String): Response {
        val json = File(dataDir, "$method/$path.json")
        val status = File(dataDir, "$method/$path.status")
        val media = File(dataDir, path)
        return when {
            json.isFile || status.isFile -> {
                val code = if (status.isFile) status.readText().trim().toInt() else 200
                val bytes = if (json.isFile) json.readBytes() else ByteArray(0)
                newFixedLengthResponse(status(code), "application/json", ByteArrayInputStream(bytes), bytes.size.toLong())
            }
            method == "GET" && path.startsWith("files/") && media.isFile ->
                newFixedLengthResponse(status(200), getMimeTypeForFile(path), FileInputStream(media), media.length())
            else -> text(404, "no $method/$path.json in $dataDir\n")
        }
    }

    private fun record(method: String, path: String, body: ByteArray) {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(Date())
        val name = "$stamp-${requestCount.incrementAndGet()}-$method-${path.replace('/', '-')}.txt"
        File(dataDir, "received").apply { mkdirs() }.resolve(name).writeBytes(body)
    }

    private fun relay(session: IHTTPSession, body: ByteArray): Response {
        val destination = session.parameters["destination"]?.firstOrNull()
        val contentType = session.headers["content-type"]
        var sent = 0
        for (socket in sessions) {
            for ((id, subscribed) in socket.subscriptions) {
                if (subscribed != destination) continue
                val headers = mutableListOf("destination:$destination", "subscription:$id",
                        "message-id:${messageCount.incrementAndGet()}")
                contentType?.let { headers += "content-type:$it" }
                if (socket.sendStomp("MESSAGE", headers, String(body, Charsets.UTF_8))) sent++
            }
        }
        return text(200, "$sent\n")
    }

    private fun closeAll(session: IHTTPSession): Response {
        val code = session.parameters["code"]?.firstOrNull()?.toInt() ?: 1000
        val open = sessions.toList()
        open.forEach { it.closeWith(code) }
        return text(200, "${open.size}\n")
    }

    private fun text(code: Int, text: String): Response = newFixedLengthResponse(status(code), MIME_PLAINTEXT, text)

    /** Any number, as the .status files may hold codes that Response.Status does not list. */
    private fun status(code: Int): Response.IStatus = Response.Status.lookup(code) ?: object : Response.IStatus {
        override fun getDescription() = "$code Status"
        override fun getRequestStatus() = code
    }

    private inner class StompSession(handshake: IHTTPSession) : WebSocket(handshake) {
        val subscriptions = ConcurrentHashMap<String, String>()
        private val name = handshake.uri + (handshake.queryParameterString?.let { "?$it" } ?: "")
        @Volatile private var closedWith: Int? = null

        override fun onOpen() {
            sessions += this
            println("WS open $name")
        }

        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
            sessions -= this
            println("WS closed $name code=${closedWith ?: code?.value}")
        }

        override fun onPong(pong: WebSocketFrame) {}

        override fun onException(exception: IOException) {
            // After a raw close frame NanoWSD answers the client's echo once more, into a closed socket.
            if (closedWith == null) println("WS error $name: $exception")
        }

        override fun onMessage(message: WebSocketFrame) {
            for (chunk in message.textPayload.replace("\r\n", "\n").split('\u0000')) {
                val frame = chunk.trimStart('\n')
                if (frame.isEmpty()) continue
                val lines = frame.substringBefore("\n\n").lines()
                val command = lines.first()
                val headers = lines.drop(1).associate { it.substringBefore(':') to it.substringAfter(':') }
                println("STOMP $command $name $headers")
                when (command) {
                    "CONNECT", "STOMP" -> sendStomp("CONNECTED", listOf("version:1.1", "heart-beat:0,0"), "")
                    "SUBSCRIBE" -> subscriptions[headers["id"].orEmpty()] = headers["destination"].orEmpty()
                    "UNSUBSCRIBE" -> subscriptions.remove(headers["id"].orEmpty())
                    "DISCONNECT" -> {
                        subscriptions.clear()
                        sendStomp("RECEIPT", listOfNotNull(headers["receipt"]?.let { "receipt-id:$it" }), "")
                    }
                }
            }
        }

        fun sendStomp(command: String, headers: List<String>, body: String): Boolean = try {
            send(command + "\n" + headers.joinToString("") { "$it\n" } + "\n" + body + "\u0000")
            true
        } catch (e: IOException) {
            println("WS error $name: $e")
            false
        }

        /** Codes that WebSocketFrame.CloseCode does not list (such as 3000) go as a raw close frame. */
        fun closeWith(code: Int) {
            closedWith = code
            try {
                val known = WebSocketFrame.CloseCode.find(code)
                if (known != null) close(known, "", false)
                else sendFrame(WebSocketFrame(WebSocketFrame.OpCode.Close, true, byteArrayOf((code shr 8).toByte(), code.toByte())))
            } catch (e: IOException) {
                println("WS error $name: $e")
            }
        }
    }
}

fun main(args: Array<String>) {
    if (args.size != 2) {
        System.err.println("usage: backend.BackendStandInKt <port> <dataDir>")
        exitProcess(2)
    }
    val dataDir = File(args[1])
    BackendStandIn(args[0].toInt(), dataDir).start(0, false)
    println("Backend stand-in on http://127.0.0.1:${args[0]}/ answering from ${dataDir.absolutePath}")
}
