/*
 * Keeps a STOMP websocket connection alive by switching between a ping-watch mode and a reconnect
 * mode. Lifecycle events drive the switch: OPENED enters ping-watch mode, while ERROR, a stream
 * error, or a CLOSED code other than 1000 or 3000 enters reconnect mode. A /ping topic stamps
 * lastPingTime, and a periodic check enters reconnect mode when that stamp grows older than
 * pingPeriod. A 30-second interval calls reconnect while in reconnect mode. The atomic flags are
 * shared across io-scheduler threads, and onDestroy raises the stop flags before disposing every
 * subscription and disconnecting.
 */
package ua.naiksoftware.stomp

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import ua.naiksoftware.stomp.client.StompClient
import ua.naiksoftware.stomp.client.StompMessage

internal class StompTester {

    private val log: Logger = LoggerFactory.getLogger(javaClass)

    private lateinit var stompClient: StompClient

    /**
     * The resumed flags gate interval ticks through filter, and the stop flags end the intervals
     * for good through takeWhile.
     */
    private var resumedReconnecting = AtomicBoolean(false)
    private var stopReconnecting = AtomicBoolean(false)
    private var resumedPing = AtomicBoolean(false)
    private var stopPing = AtomicBoolean(false)
    /**
     * Set when a reconnect is issued and cleared by the next mode switch; while set, both
     * intervals drop their ticks so no second reconnect overlaps a pending one.
     */
    private var reconnectingNow = AtomicBoolean(false)
    /**
     * Zero means neither OPENED nor a server ping has been seen, and the ping check then never
     * fires.
     */
    private var lastPingTime = AtomicLong(0)

    private var pingPeriod: Long = 30000 // in milliseconds

    private var pingIntervalDisposable: Disposable? = null
    private var reconnectDisposable: Disposable? = null
    private var lifecycleDisposable: Disposable? = null
    private var pingTopicDisposable: Disposable? = null

    fun onCreate() {
        val uri = System.getProperty("stomp.tester.url", "ws://192.168.1.110:61614/ws")
        log.debug("Stomp connection url {}", uri)
        stompClient = Stomp.over(uri, null, null)

        lifecycleDisposable = stompClient.lifecycle().subscribeOn(Schedulers.io()).subscribe({ lifecycleEvent ->
            log.debug("Call Stomp event type = {}", lifecycleEvent.type.name)
            when (lifecycleEvent.type) {
                LifecycleEvent.Type.OPENED -> {
                    // Seeding with the open time lets the ping check time out even if the server
                    // never sends a first ping.
                    lastPingTime.set(System.currentTimeMillis())
                    pauseReconnect()
                }

                LifecycleEvent.Type.ERROR -> {
                    log.error("Stomp event ERROR exception:", lifecycleEvent.exception)
                    resumeReconnect()
                }

                LifecycleEvent.Type.CLOSED -> {

                    val closeCode = lifecycleEvent.closeCode

                    log.debug("Connection close code={}, reason={}", closeCode, lifecycleEvent.reason)

                    // Only close codes other than 3000 and 1000 resume the reconnect loop
                    when (closeCode) {
                        3000 -> log.debug("Stop Socket Service")

                        1000 -> log.debug("Try reconnecting on client with timeout")

                        else -> resumeReconnect()
                    }
                }
            }
        }, { t ->
            log.error("Stomp lifecycle error", t)
            resumeReconnect()
        })

        topicSubscription()

        stompClient.connect()

        pingIntervalDisposable =
            pingInterval()
                .filter {
                    val diff = System.currentTimeMillis() - lastPingTime.get()
                    // With pingPeriod 30000 and the last ping at t=0, a tick at t=31000 gives diff
                    // 31000 and enters reconnect mode; a tick at exactly t=30000 does not, since
                    // the test is strictly greater.
                    val result = lastPingTime.get() > 0 && diff > pingPeriod
                    if (result) {
                        log.warn("Ping diff time = {}. Try Reconnecting...", diff)
                    }
                    result
                }
                .doOnError { t -> log.error("Unable to check last ping time", t) }
                .retry()
                .subscribe({ resumeReconnect() }, { t -> log.error("Unable to check last ping time", t) })

        // retry() resubscribes after an error, which restarts the interval timer instead of ending
        // the loop.
        reconnectDisposable =
            reconnectInterval().doOnError { t -> log.error("Could not open socket connection", t) }
                .retry()
                .subscribe(
                    {
                        val connected = stompClient.isConnected
                        log.debug("Stomp client current connected status={}", connected)
                        log.debug("Trying reconnect")
                        // Set before calling reconnect so that ticks arriving before the next
                        // lifecycle event are filtered out.
                        reconnectingNow.set(true)
                        stompClient.reconnect()
                    }, { t -> log.error("Could not open socket connection", t) })
    }


    private fun resumePing() {
        resumedPing.set(true)
    }

    private fun pausePing() {
        resumedPing.set(false)
    }

    /**
     * Pausing the ping check here stops a stale lastPingTime from re-entering reconnect mode on
     * every tick.
     */
    private fun resumeReconnect() {
        reconnectingNow.set(false)
        resumedReconnecting.set(true)
        pausePing()
    }

    private fun pauseReconnect() {
        reconnectingNow.set(false)
        resumedReconnecting.set(false)
        resumePing()
    }

    private fun reconnectInterval(): Observable<Long> {
        // The first tick comes 30 s after subscription, then every 30 s.
        return Observable.interval(30, 30, TimeUnit.SECONDS, Schedulers.io())
            .takeWhile { _ -> !stopReconnecting.get() }
            .filter { _ -> resumedReconnecting.get() && !reconnectingNow.get() }
    }

    private fun pingInterval(): Observable<Long> {
        // Ping checking is switched on here, so it already runs before any OPENED event arrives.
        resumePing()
        return Observable.interval(pingPeriod, pingPeriod, TimeUnit.MILLISECONDS, Schedulers.io())
            .takeWhile { _ -> !stopPing.get() }
            .filter { _ -> resumedPing.get() && !reconnectingNow.get() }
    }

    private fun topicSubscription() {
        pingTopicDisposable = stompClient.topic("/ping").subscribeOn(Schedulers.io())
            .subscribe(
                { _: StompMessage ->
                    lastPingTime.set(System.currentTimeMillis())
                    log.debug("Server ping. Last ping time = {}", lastPingTime)
                }, { t -> log.error("Unable to receive ping from server", t) })
    }


    /**
     * Flags are set before disposing so that any tick already in flight is filtered or ends its
     * stream, and the lifecycle subscription is disposed before disconnect so its events no longer
     * reach resumeReconnect.
     */
    fun onDestroy() {
        resumedReconnecting.set(false)
        stopReconnecting.set(true)
        resumedPing.set(false)
        stopPing.set(true)
        reconnectDisposable?.dispose()
        pingIntervalDisposable?.dispose()
        pingTopicDisposable?.dispose()
        lifecycleDisposable?.dispose()
        stompClient.disconnect()
    }

}

fun main(args: Array<String>) {
    // onCreate returns once the subscriptions are started, and the work continues on io-scheduler
    // threads.
    StompTester().onCreate()
}
