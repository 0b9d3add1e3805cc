// Stands in for the STOMP client library (ua.naiksoftware.stomp.client): a STOMP 1.1 client on okhttp3's WebSocket.
package ua.naiksoftware.stomp.client

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import ua.naiksoftware.stomp.LifecycleEvent

/** The body of a MESSAGE frame. */
class StompMessage(val payload: String)

/**
 * Lifecycle and topic streams are hot and outlive connections: every topic with subscribers is
 * subscribed again on each new STOMP connection. No heart-beats are negotiated.
 */
class StompClient(
    private val okHttpClient: OkHttpClient,
    private val uri: String,
    private val handshakeHeaders: Map<String, String>
) {
    private val log: Logger = LoggerFactory.getLogger(javaClass)
    // Behavior, so a subscriber that arrives a moment after connect() still sees the latest state.
    private val lifecycleProcessor: FlowableProcessor<LifecycleEvent> =
        BehaviorProcessor.create<LifecycleEvent>().toSerialized()
    private val topics = ConcurrentHashMap<String, Topic>()
    private val subscriptionIds = AtomicInteger()
    private var webSocket: WebSocket? = null

    /** True between the CONNECTED frame and the close or failure of that connection. */
    @Volatile
    var isConnected: Boolean = false
        private set

    private inner class Topic(val destination: String) {
        val processor: FlowableProcessor<StompMessage> = PublishProcessor.create<StompMessage>().toSerialized()
        var subscriptionId: String? = null
        val flowable: Flowable<StompMessage> = processor
            .doOnSubscribe { subscribeTopic(this) }
            .doOnCancel { unsubscribeTopic(this) }
            .share()
    }

    fun lifecycle(): Flowable<LifecycleEvent> = lifecycleProcessor

    fun topic(destination: String): Flowable<StompMessage> =
        topics.getOrPut(destination) { Topic(destination) }.flowable

    /** An unusable URL ends the attempt at once with ERROR, as a failed connection does. */
    @Synchronized
    fun connect() {
        val request = try {
            Request.Builder().url(uri)
        } catch (e: IllegalArgumentException) {
            lifecycleProcessor.onNext(LifecycleEvent(LifecycleEvent.Type.ERROR, exception = e))
            return
        }
        handshakeHeaders.forEach { (name, value) -> request.header(name, value) }
        webSocket = okHttpClient.newWebSocket(request.build(), Listener())
    }

    /** Drops the current socket, whose later events are then ignored, and connects anew. */
    @Synchronized
    fun reconnect() {
        val old = webSocket
        webSocket = null
        isConnected = false
        old?.close(1000, null)
        connect()
    }

    @Synchronized
    fun disconnect() {
        val socket = webSocket ?: return
        if (isConnected) socket.send(frame("DISCONNECT", emptyList()))
        isConnected = false
        socket.close(1000, "disconnect")
    }

    @Synchronized
    private fun subscribeTopic(topic: Topic) {
        // Subscription ids here are "sub-" plus a counter shared by all topics that only ever
        // increases, so a topic gets a new id each time its first subscriber arrives; the
        // library's client uses a random UUID as the id of each subscription.
        topic.subscriptionId = "sub-" + subscriptionIds.incrementAndGet()
        if (isConnected) sendSubscribe(topic)
    }

    @Synchronized
    private fun unsubscribeTopic(topic: Topic) {
        val id = topic.subscriptionId ?: return
        topic.subscriptionId = null
        if (isConnected) webSocket?.send(frame("UNSUBSCRIBE", listOf("id" to id)))
    }

    private fun sendSubscribe(topic: Topic) {
        val id = topic.subscriptionId ?: return
        webSocket?.send(frame("SUBSCRIBE", listOf("id" to id, "destination" to topic.destination)))
    }

    @Synchronized
    private fun onConnected(socket: WebSocket) {
        if (socket !== webSocket) return
        isConnected = true
        topics.values.forEach { sendSubscribe(it) }
    }

    private fun onMessage(headers: Map<String, String>, body: String) {
        val id = headers["subscription"]
        val topic = topics.values.firstOrNull { it.subscriptionId != null && it.subscriptionId == id }
        if (topic == null) {
            log.debug("STOMP message for no live subscription {} ({})", id, headers["destination"])
            return
        }
        topic.processor.onNext(StompMessage(body))
    }

    @Synchronized
    private fun isCurrent(socket: WebSocket) = socket === webSocket

    @Synchronized
    private fun ended(socket: WebSocket, event: LifecycleEvent) {
        if (socket !== webSocket) return
        webSocket = null
        isConnected = false
        lifecycleProcessor.onNext(event)
    }

    private fun frame(command: String, headers: List<Pair<String, String>>): String {
        val text = StringBuilder(command).append('\n')
        headers.forEach { (name, value) -> text.append(name).append(':').append(value).append('\n') }
        return text.append('\n').append('\u0000').toString()
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!isCurrent(webSocket)) return
            lifecycleProcessor.onNext(LifecycleEvent(LifecycleEvent.Type.OPENED))
            val host = HttpUrl.parse(uri.replaceFirst(Regex("^ws"), "http"))?.host() ?: ""
            webSocket.send(frame("CONNECT",
                listOf("accept-version" to "1.1,1.0", "host" to host, "heart-beat" to "0,0")))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!isCurrent(webSocket)) return
            for (raw in text.split('\u0000')) {
                val frame = raw.trimStart('\r', '\n')
                if (frame.isEmpty()) continue
                val lines = frame.split('\n')
                val command = lines[0].trimEnd('\r')
                val headers = mutableMapOf<String, String>()
                var i = 1
                while (i < lines.size && lines[i].trimEnd('\r').isNotEmpty()) {
                    val line = lines[i].trimEnd('\r')
                    val colon = line.indexOf(':')
                    // The first occurrence of a repeated header wins.
                    if (colon > 0) headers.putIfAbsent(line.substring(0, colon), line.substring(colon + 1))
                    i++
                }
                val body = lines.drop(i + 1).joinToString("\n")
                when (command) {
                    "CONNECTED" -> onConnected(webSocket)
                    "MESSAGE" -> onMessage(headers, body)
                    "ERROR" -> lifecycleProcessor.onNext(LifecycleEvent(LifecycleEvent.Type.ERROR,
                        exception = IOException("STOMP ERROR: " + (headers["message"] ?: body))))
                    else -> log.debug("Ignoring STOMP frame {}", command)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            ended(webSocket, LifecycleEvent(LifecycleEvent.Type.CLOSED, closeCode = code, reason = reason))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            ended(webSocket, LifecycleEvent(LifecycleEvent.Type.ERROR, exception = t))
        }
    }
}
