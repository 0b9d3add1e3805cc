/*
 * Keeps a STOMP-over-WebSocket link open to the display backend and turns server topic messages
 * into DisplayController loads and event-bus events. onCreate sets things up in a fixed order:
 * injection, then URL and proxy setup, then the lifecycle subscription, topic subscriptions,
 * connect, and finally two tickers. The atomic flags are shared between lifecycle callbacks and
 * tickers. A lifecycle failure or a stale server ping calls requestReconnect. The 50-second
 * connect ticker then refetches data and reconnects, and OPENED calls markConnected. onDestroy
 * sets the flags that end both tickers, disposes them and disconnects.
 */
package cloud.dorvitia.library

import cloud.dorvitia.api.server.v1_2.data.CameraPublishPoint
import cloud.dorvitia.commonapi.CameraState
import cloud.dorvitia.commonapi.ConfigChange
import cloud.dorvitia.commonapi.CreateScreenshot
import cloud.dorvitia.commonapi.Event
import cloud.dorvitia.commonapi.ICustomService
import cloud.dorvitia.commonapi.IEventBus
import cloud.dorvitia.commonapi.StopCurrentService
import cloud.dorvitia.library.core.DisplayController
import cloud.dorvitia.library.utils.ProxyHelper

import com.google.gson.Gson
import com.google.gson.JsonParser

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.Authenticator
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import javax.inject.Inject

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import ua.naiksoftware.stomp.LifecycleEvent
import ua.naiksoftware.stomp.Stomp
import ua.naiksoftware.stomp.client.StompClient

class StompService : ICustomService {
    val logger: Logger = LoggerFactory.getLogger(javaClass)

    @Inject
    lateinit var displayController: DisplayController

    @Inject
    lateinit var gson: Gson

    @Inject
    lateinit var eventBus: IEventBus

    /**
     * Set to true once onCreate has called connect() and to false at the end of onDestroy, so it
     * tracks the service lifecycle rather than whether the socket is currently open.
     */
    override var isRunning: Boolean = false

    /**
     * Assigned once in onCreate and then shared by the topic handlers, both tickers and onDestroy.
     */
    private lateinit var stompClient: StompClient

    /**
     * Set by requestReconnect and cleared by markConnected and onDestroy; the connect ticker acts
     * only while it is true.
     */
    private val connectRequested = AtomicBoolean(false)
    /**
     * Once set, the connect ticker's takeWhile completes that stream on its next tick.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Gates the ping ticker; it is false between a failure and the next OPENED, so a ping time
     * that stays old does not keep requesting reconnects.
     */
    private val pingEnabled = AtomicBoolean(false)
    /**
     * Once set, the ping ticker's takeWhile completes that stream on its next tick.
     */
    private val closing = AtomicBoolean(false)
    /**
     * True from the moment the connect ticker calls reconnect() until markConnected or
     * requestReconnect clears it; both tickers skip ticks while it is set, so two reconnect
     * attempts never overlap.
     */
    private val reconnectingNow = AtomicBoolean(false)
    /**
     * Milliseconds of the last OPENED event or server ping. The value 0 means neither has happened
     * yet, and the ping filter never fires while it is 0.
     */
    private val lastPingTime = AtomicLong(0)
    /**
     * Serves as both the ping ticker period and the staleness limit. Example: last ping at 10 s
     * and ticks at 60 s and 120 s; the first tick sees a diff of 50 s and does nothing, the second
     * sees 110 s, which is more than 60 s, and requests a reconnect.
     */
    private var pingIntervalMs = 60000L
    private var pingSubscription: Disposable? = null
    private var reconnectSubscription: Disposable? = null

    override fun onCreate() {
        // Injection must come first, because every lateinit dependency below is used during setup.
        LibraryFactory.component().inject(this)
        eventBus.subscribe(this)

        // A standalone serverUrl takes precedence; otherwise the server region's backend URL is
        // used.
        val domain: URL? = LibraryFactory.standaloneData?.let {
            URL(it.serverUrl)
        } ?: displayController.getServerRegion()?.urlBackend()
        var domainWithPort = "" + domain?.host
        val port = domain?.port
        if (port != -1) {
            domainWithPort = domainWithPort + ':' + port
        }
        val scheme = if (domain?.protocol.equals("https", ignoreCase = true)) "wss://" else "ws://"
        val url = scheme + domainWithPort + "/stomp/websocket?d=" + displayController.getApplicationsInfo()?.playerToken
        logger.debug("Stomp connection url {}", url)
        val proxyData = LibraryFactory.proxyData

        // A proxy is built only when proxy data exists; otherwise null is passed to Stomp.over.
        val proxy: Proxy? = proxyData?.let { data -> ProxyHelper.createProxy() }

        proxyData?.let {
            it.password?.let { password ->
                if (it.user != null) {
                    // Authenticator.setDefault is process-wide, so these credentials answer only
                    // the configured proxy host (a SOCKS proxy asks as a server). It is installed
                    // only when both user and password are set.
                    Authenticator.setDefault(object : Authenticator() {
                        override fun getPasswordAuthentication(): PasswordAuthentication? {
                            val fromProxy = requestorType == RequestorType.PROXY || it.type == Proxy.Type.SOCKS
                            return if (fromProxy && it.host.equals(requestingHost, ignoreCase = true))
                                PasswordAuthentication(it.user, password.toCharArray()) else null
                        }
                    })
                }
            }
        }

        stompClient = Stomp.over(url, null, proxy)
        // Lifecycle events are handled on the io scheduler. After an onError, RxJava ends this
        // subscription, so later lifecycle events are no longer seen here.
        stompClient.lifecycle()
                .subscribeOn(Schedulers.io())
                .subscribe({
                    logger.debug("Call Stomp event type = {}", it.type.name)

                    when (it.type) {
                        LifecycleEvent.Type.OPENED -> {
                            // Restarting the ping clock here means the staleness check counts from
                            // this connect and not from a ping received before the outage.
                            lastPingTime.set(System.currentTimeMillis())
                            markConnected()
                        }
                        LifecycleEvent.Type.CLOSED -> {
                            val closeCode = it.closeCode
                            logger.debug("Connection close code={}, reason={}", closeCode, it.reason)
                            // Code 1000 only logs and requests no reconnect; code 3000 asks the
                            // host to stop this service; any other code hands over to the connect
                            // ticker through requestReconnect.
                            when (closeCode) {
                                1000 -> {
                                    logger.debug("Try reconnecting on client with timeout")
                                }
                                3000 -> {
                                    eventBus.sendEvent(StopCurrentService)
                                    logger.debug("Stop Socket Service")
                                }
                                else -> {
                                    requestReconnect()
                                }
                            }
                        }
                        LifecycleEvent.Type.ERROR -> {
                            logger.error("Stomp event ERROR exception:", it.exception)
                            requestReconnect()
                        }
                        else -> {
                        }
                    }
                }, {
                    logger.error("Stomp lifecycle error", it)
                    requestReconnect()
                })

        // Topics are registered on the client before connect() is called.
        subscribeTopics()
        stompClient.connect()
        isRunning = true

        // retry() resubscribes after an error so the check keeps running. A matching tick only
        // flags a reconnect; the connect ticker does the actual reconnecting.
        pingSubscription = createPingTicker()
                .filter {
                    val diff = System.currentTimeMillis() - lastPingTime.get()
                    val emit = lastPingTime.get() > 0 && diff > pingIntervalMs
                    if (emit)
                        logger.warn("Ping diff time = {}. Try Reconnecting...", diff)
                    emit
                }
                .doOnError { logger.error("Unable to check last ping time", it) }
                .retry()
                .subscribe({ requestReconnect() }, { logger.error("Unable to check last ping time", it) })

        // Every 50 s, while a reconnect is requested and none is in progress, this resyncs state
        // through fetchAllData. It then marks reconnectingNow before reconnect() so that later
        // ticks skip until a lifecycle event resolves the attempt. A failure just after a tick can
        // wait up to 50 s.
        reconnectSubscription = createConnectTicker()
                .doOnError { logger.error("Could not open socket connection", it) }
                .retry()
                .subscribe({
                    // The connected status is only logged and does not change the decision to
                    // reconnect.
                    val connected = stompClient.isConnected
                    logger.debug("Stomp client current connected status={}", connected)
                    fetchAllData()
                    logger.debug("Trying reconnect")
                    reconnectingNow.set(true)
                    stompClient.reconnect()

                }, { logger.error("Could not open socket connection", it) })
    }

    private fun enablePing() {
        pingEnabled.set(true)
    }

    private fun disablePing() {
        pingEnabled.set(false)
    }

    private fun requestReconnect() {
        // Clearing reconnectingNow lets the next connect tick try again even if an earlier
        // reconnect() attempt is still flagged.
        reconnectingNow.set(false)
        connectRequested.set(true)
        disablePing()
    }

    private fun markConnected() {
        reconnectingNow.set(false)
        connectRequested.set(false)
        enablePing()
    }

    /**
     * The first tick comes 50 s after subscription and then every 50 s on the io scheduler.
     */
    private fun createConnectTicker(): Observable<Long> =
            Observable.interval(50, 50, TimeUnit.SECONDS, Schedulers.io())
                    .takeWhile { !destroyed.get() }
                    .filter { connectRequested.get() && !reconnectingNow.get() }

    private fun createPingTicker(): Observable<Long> {
        // Side effect: ping checking starts enabled before any connection opens, and lastPingTime
        // at 0 keeps it silent until the first OPENED or ping.
        enablePing()
        return Observable.interval(pingIntervalMs, pingIntervalMs, (TimeUnit.MILLISECONDS), Schedulers.io())
                .takeWhile { !closing.get() }
                .filter { pingEnabled.get() && !reconnectingNow.get() }
    }

    private fun subscribeTopics() {
        stompClient.apply {
            // Every message on this topic refreshes the ping clock; its content is ignored.
            topic("/topic/displays/ping")
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        lastPingTime.set(System.currentTimeMillis())
                        logger.debug("Server ping. Last ping time = {}", lastPingTime)
                    }, { logger.error("Unable to receive ping from server", it) })

            topic("/user/queue/display-camera-state")
                    .subscribeOn(Schedulers.io())
                    .subscribe({ message ->
                        logger.debug("display-camera-state:   " + message.payload.toString())
                        // Only camera numbers 1 and 2 are forwarded, as startStream when broadcast
                        // is true and stopStream otherwise; any other number is dropped. A parse
                        // error reaches the error consumer and ends this topic's subscription.
                        val payload = gson.fromJson(message.payload, CameraPublishPoint::class.java)
                        if (payload.number == 1) {
                            logger.debug("display-camera-state: camera number 1")
                            if (payload.broadcast) {
                                logger.debug("display-camera-state: start stream")
                                handleCameraState("startStream", payload.number, payload.endpoint)
                            } else if (!payload.broadcast) {
                                logger.debug("display-camera-state: stop stream")
                                handleCameraState("stopStream", payload.number, payload.endpoint)
                            }
                        } else if (payload.number == 2)
                            if (payload.broadcast) {
                                handleCameraState("startStream", payload.number, payload.endpoint)
                            } else if (!payload.broadcast) {
                                handleCameraState("stopStream", payload.number, payload.endpoint)

                            }
                    }, {
                        logger.error("Error in topic /user/queue/display-camera-state", it)
                    })

            topic("/user/queue/display-config-changed")
                    .toObservable()
                    .subscribeOn(Schedulers.io())
                    .switchMap { message ->
                        displayController.loadDisplayConfigAndFrames()
                                .switchMap {
                                    if (it.third == 200) {
                                        eventBus.sendEvent(ConfigChange(it.first, it.second))
                                    }
                                    Observable.just(message)
                                }
                                .doOnError { logger.error("Display config change error", it) }
                                .onErrorResumeNext(Observable.empty())
                    }
                    .switchMap { message ->
                        logger.debug("Config change payload {}", message.payload)
                        // A payload whose event is "frame" also reloads advertisements and fully
                        // syncs the schedule and then the playlist before the message passes on;
                        // other events pass straight through.
                        val asJsonObject = JsonParser().parse(message.payload).asJsonObject
                        if (asJsonObject.get("event").asString == "frame") {
                            displayController.loadAdvertisementsOfServer(true)
                            displayController.loadSchedule(fullSync = true)
                                    .switchMap { displayController.loadPlaylist(true, fullSync = true) }
                                    .switchMap { Observable.just(message) }
                                    .doOnError { logger.error("Display config change error", it) }
                                    .onErrorResumeNext(Observable.empty())
                        } else {
                            Observable.just(message)
                        }
                    }
                    .subscribe({
                        logger.debug("Stomp message: {}", it.payload)
                    }, { logger.error("Display config change error", it) })


            topic("/user/queue/display-playlist-changed")
                    .toObservable()
                    .subscribeOn(Schedulers.io())
                    .switchMap {
                        logger.debug("display-playlist-changed result: {}", it.payload)
                        displayController.loadPlaylist(true)
                                .doOnError { logger.error("Update playlist error", it) }
                                .onErrorResumeNext(Observable.empty())
                    }
                    .subscribe({ logger.debug("display-playlist-changed result code={}", it.code()) },
                            { logger.error("Update playlist error", it) })

            topic("/user/queue/display-schedule-changed")
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        logger.debug("display-schedule-changed result: {}", it.payload)

                        val asJsonObject = JsonParser().parse(it.payload).asJsonObject
                        // When hasNewPlaylists is true, the schedule is loaded and then the
                        // playlist; otherwise only loadSchedule(true) runs. These inner
                        // subscriptions are independent of the topic stream.
                        if (asJsonObject.get("hasNewPlaylists").asBoolean) {
                            displayController.loadSchedule()
                                    .switchMap { displayController.loadPlaylist(true) }
                                    .subscribe({ logger.debug("display-schedule-changed with new playlist result code={}", it.code()) },
                                            { logger.error("Update schedule with new playlist error", it) })
                        } else {
                            displayController.loadSchedule(true)
                                    .subscribe({ logger.debug("display-schedule-changed result code={}", it.code()) },
                                            { logger.error("Update schedule error", it) })
                        }

                    }, { logger.error("Update schedule error", it) })

            topic("/user/queue/display-impressions-limits")
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        logger.debug("Trying to load campaigns limit")
                        // Any message triggers the reload; the payload is not read.
                        displayController.loadCampaignsLimit()
                    }, { logger.error("Unable to load campaigns limit", it) })

            topic("/user/queue/display-request-screenshot")
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        logger.debug("get screenshot")
                        // A screenshot is requested from the host through the event bus; the
                        // payload is not read.
                        eventBus.sendEvent(CreateScreenshot)
                    }, { logger.error("Unable screenshot", it) })

            topic("/user/queue/display-sot-trigger")
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        logger.debug("Update bbdo cot")
                        // Any message on this topic reloads the reserve playlist; the payload is
                        // not read.
                        displayController.loadReserveCotPlaylist()
                    }, { logger.error("bbdo socket error", it) })

        }
    }

    /**
     * Runs two independent chains before each reconnect attempt, one for the display config and
     * one for the schedule with its playlist.
     */
    private fun fetchAllData() {
        logger.debug("get all Data")
        displayController.loadDisplayConfigAndFrames()
                .switchMap {
                    if (it.third == 200) {
                        eventBus.sendEvent(ConfigChange(it.first, it.second))
                    }
                    Observable.just(it.third == 200)
                }
                .subscribe({
                    logger.debug("Config ${if (!it) "not" else ""} changed")
                }, { logger.error("Could not load config", it) })

        displayController.loadSchedule()
                .switchMap {
                    // The playlist load is fully synced only when the schedule returned 200.
                    // Playback resumes if either call returned 200: for example, a schedule 200
                    // resumes whatever the playlist returns, while a non-200 schedule resumes only
                    // on a playlist 200.
                    val hasChange = it.code() == 200
                    displayController.loadPlaylist(fullSync = hasChange).map { playlists ->
                        Pair(hasChange, playlists)
                    }
                }
                .subscribe({
                    if (it.first || it.second.code() == 200) {
                        displayController.resumePlayback()
                    }
                }, { logger.error("Could not load schedule or playlist", it) })
    }

    /**
     * The service is subscribed to the event bus in onCreate but ignores every event it receives.
     */
    override fun onEvent(event: Event) {
    }

    override fun onDestroy() {
        // The flags are set before the subscriptions are disposed, so a tick already in progress
        // sees the shutdown state.
        connectRequested.set(false)
        destroyed.set(true)
        disablePing()
        closing.set(true)
        reconnectSubscription?.dispose()
        pingSubscription?.dispose()
        // Exceptions from disconnect are logged and swallowed so that unsubscribing and clearing
        // isRunning still happen.
        try {
            stompClient.disconnect()
        } catch (ex: Exception) {
            logger.warn("Error when stomp disconnect", ex)
        }
        eventBus.unSubscribe(this)
        isRunning = false
    }

    private fun handleCameraState(action: String, camera: Int, endpoint: String) {
        // The camera belongs to the host, so the host starts or stops the stream.
        eventBus.sendEvent(CameraState(action, camera, endpoint))
    }
}
