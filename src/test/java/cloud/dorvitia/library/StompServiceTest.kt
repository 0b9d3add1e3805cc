package cloud.dorvitia.library

import backend.BackendStandIn
import cloud.dorvitia.api.server.v1_2.data.ProxyData
import cloud.dorvitia.commonapi.CameraState
import cloud.dorvitia.commonapi.ConfigChange
import cloud.dorvitia.commonapi.CreateScreenshot
import cloud.dorvitia.commonapi.ICustomService
import cloud.dorvitia.commonapi.RestartPlay
import cloud.dorvitia.commonapi.StopCurrentService
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.net.Authenticator
import java.net.Proxy
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Job 10: StompService and the STOMP client against the stand-in's STOMP endpoint, which relays what
 * the test posts to a destination. Its 50 s reconnect tick runs every 300 ms here (fastReconnectTick).
 */
class StompServiceTest {
    /**
     * A fresh temp copy of the demo data for each test instance, so answer files a test rewrites
     * do not carry over to the next test.
     */
    private val backend = SampleBackend()
    private var restarted: BackendStandIn? = null
    /**
     * Kept in a field so stop can destroy the service even when an assertion fails halfway through
     * a test.
     */
    private var stomp: ICustomService? = null
    private val http = OkHttpClient()

    /** Every topic the service subscribes, with a payload that changes nothing worth noting. */
    private val topics = mapOf(
        "/topic/displays/ping" to "{}",
        "/user/queue/display-camera-state" to """{"number":3,"broadcast":false,"endpoint":""}""",
        "/user/queue/display-config-changed" to """{"event":"display"}""",
        "/user/queue/display-playlist-changed" to "{}",
        "/user/queue/display-schedule-changed" to """{"hasNewPlaylists":false}""",
        "/user/queue/display-impressions-limits" to "{}",
        "/user/queue/display-request-screenshot" to "{}",
        "/user/queue/display-sot-trigger" to "{}"
    )

    @AfterEach
    fun stop() {
        stomp?.onDestroy()
        // RxJavaPlugins is global to the JVM, so the handler fastReconnectTick installs would
        // otherwise keep shortening ticks in later tests.
        RxJavaPlugins.setIoSchedulerHandler(null)
        // proxyData and the default Authenticator are static as well; the proxy test sets the
        // first and checks the second.
        LibraryFactory.proxyData = null
        Authenticator.setDefault(null)
        restarted?.stop()
        backend.stop()
    }

    @Test
    fun `connects with the player token, a config change reloads the config, a frame change also ads, schedule and playlist`() {
        val host = TestHost(backend.url)
        val events = host.record()
        val printed = standInOutput {
            start(host)
            deliver("/user/queue/display-config-changed", """{"event":"display"}""")
        }
        // The token saved by TestHost's ApplicationsInfo must appear as the d parameter of the
        // WebSocket URL.
        assertTrue("WS open /stomp/websocket?d=player-token" in printed, printed)
        eventually(10, "ConfigChange") { events.any { it is ConfigChange } }
        assertEquals(7L, events.filterIsInstance<ConfigChange>().single().config!!.id)

        // A "frame" event reloads ads, schedule and playlist besides the config; the earlier
        // "display" event reloaded only the config, so the load endpoint has exactly one body.
        deliver("/user/queue/display-config-changed", """{"event":"frame"}""")
        eventually(15, "ads, schedule and playlist reloaded") {
            backend.received("api/v1.5/displays/advertisements/load").isNotEmpty() && events.any { it is RestartPlay }
        }
        assertEquals(2, events.count { it is ConfigChange })
        assertEquals(1, backend.received("api/v1.5/displays/advertisements/load").size) // not for "display"
        // Schedule rows come from the demo answers, pairing each scheduleId with its default
        // playlist.
        assertEquals(listOf(listOf("30", "10"), listOf("40", "20")),
            host.query("select scheduleId, defaultPlaylistId from schedule_data order by scheduleId"))
    }

    @Test
    fun `playlist, schedule, limits and reserve-playlist changes reload their data`() {
        // The demo folder has no reserve-playlist answer, so the test writes one; trimMargin
        // removes the leading bar of the continuation line.
        File(backend.data, "GET/api/v1.5/displays/recommendation-system/cot/reserv-playlists.json").apply { parentFile.mkdirs() }
            .writeText("""{"lastUpdated":2000,"list":[{"frame":1,"playlist":[{"id":5,"created":1000,"startDate":0,
                |"endDate":4102444800000,"advertisement":101,"schedule":[{"startTime":0,"endTime":86400}]}]}]}""".trimMargin())
        val host = TestHost(backend.url)
        start(host)

        deliver("/user/queue/display-playlist-changed")
        // await drops the events of other types, so it only needs the RestartPlay that follows
        // this change.
        host.await<RestartPlay>()
        assertEquals(listOf(listOf("10"), listOf("20")), host.query("select id from playlist_model order by id"))
        deliver("/user/queue/display-schedule-changed", """{"hasNewPlaylists":true}""")
        host.await<RestartPlay>()
        // The schedules are written after RestartPlay is sent, so the DB is polled rather than
        // read once.
        eventually(10, "schedules stored") {
            host.query("select scheduleId from schedule_data order by scheduleId") == listOf(listOf("30"), listOf("40"))
        }
        deliver("/user/queue/display-impressions-limits")
        eventually(10, "limits stored") {
            host.query("select campaignId, frameId, limitCount from impession_limits") == listOf(listOf("50", "1", "1000"))
        }
        deliver("/user/queue/display-sot-trigger")
        eventually(10, "reserve playlist stored") {
            host.query("select id, advertisement, frame from reserve_cot") == listOf(listOf("5", "101", "1"))
        }
    }

    @Test
    fun `a config or playlist load that fails once leaves the topic to take the next change`() {
        val config = File(backend.data, "GET/api/v1.5/displays/config.json")
        val playlists = File(backend.data, "GET/api/v1.5/displays/playlists.json")
        // The original answers are kept so they can be restored after "{" makes both loads fail to
        // parse.
        val answers = listOf(config, playlists).associateWith { it.readText() }
        answers.keys.forEach { it.writeText("{") }
        val host = TestHost(backend.url)
        val events = host.record()
        start(host)
        deliver("/user/queue/display-config-changed", """{"event":"display"}""")
        deliver("/user/queue/display-playlist-changed")
        // A failed load sends no event to wait for, so a fixed pause lets both failures happen
        // first.
        Thread.sleep(2000) // both loads fail
        answers.forEach { (file, text) -> file.writeText(text) }

        // A second change must still be handled, showing a failed load did not end the topic's
        // subscription.
        deliver("/user/queue/display-config-changed", """{"event":"display"}""")
        eventually(10, "ConfigChange") { events.any { it is ConfigChange } }
        deliver("/user/queue/display-playlist-changed")
        host.await<RestartPlay>()
    }

    @Test
    fun `proxy credentials answer the configured proxy alone`() {
        val host = TestHost(backend.url)
        // The service is expected to install a default Authenticator from this data when it
        // starts.
        LibraryFactory.proxyData = ProxyData(Proxy.Type.HTTP, "127.0.0.1", 9, "user", "secret")
        start(host)
        // requestPasswordAuthentication yields null when there is no default Authenticator or it
        // declines, so a null user name means no credentials.
        fun ask(server: String, type: Authenticator.RequestorType) =
            Authenticator.requestPasswordAuthentication(server, null, 9, "http", null, "Basic", null, type)?.userName
        assertEquals("user", ask("127.0.0.1", Authenticator.RequestorType.PROXY))
        // Credentials go only to a PROXY request for the configured host; a SERVER request or
        // another host gets none.
        assertNull(ask("127.0.0.1", Authenticator.RequestorType.SERVER))
        assertNull(ask("example.org", Authenticator.RequestorType.PROXY))
    }

    @Test
    fun `a screenshot request and the states of cameras 1 and 2 go to the host`() {
        val host = TestHost(backend.url)
        start(host)
        deliver("/user/queue/display-request-screenshot")
        host.await<CreateScreenshot>()
        deliver("/user/queue/display-camera-state", """{"number":1,"broadcast":true,"endpoint":"rtmp://cam/1"}""")
        assertEquals(CameraState("startStream", 1, "rtmp://cam/1"), host.await<CameraState>())
        // Camera 3 must produce no event: otherwise await would return it, not the camera 2
        // stopStream state.
        deliver("/user/queue/display-camera-state", """{"number":3,"broadcast":true,"endpoint":"rtmp://cam/3"}""")
        deliver("/user/queue/display-camera-state", """{"number":2,"broadcast":false,"endpoint":"rtmp://cam/2"}""")
        assertEquals(CameraState("stopStream", 2, "rtmp://cam/2"), host.await<CameraState>())
    }

    @Test
    fun `a failed connect and a close other than 1000 or 3000 reconnect on the tick with every topic, 3000 stops the service`() {
        val port = URL(backend.url).port
        backend.stop()
        val host = TestHost(backend.url)
        val events = host.record()
        // Installed before start, so the reconnect interval the service sets up runs every 300 ms.
        fastReconnectTick()
        start(host)
        Thread.sleep(1000)
        restarted = BackendStandIn(port, backend.data).apply { start(5000, true) }
        // A tick that acts refetches the config before it reconnects.
        eventually(10, "reconnected after the failed connect") { events.any { it is ConfigChange } }
        // A ping that reaches a subscription proves the reconnected session subscribed its topics
        // again.
        deliver("/topic/displays/ping")

        // Cleared so the next ConfigChange check sees only the reconnect after close code 4000.
        events.clear()
        assertEquals(1, post("stand-in/close?code=4000"))
        eventually(10, "reconnected after close code 4000") { events.any { it is ConfigChange } }
        // deliver fails within 10 s for any topic not subscribed again; the payloads are chosen so
        // none of them stops the service.
        topics.forEach { (destination, body) -> deliver(destination, body) }
        assertFalse(events.any { it === StopCurrentService })

        assertEquals(1, post("stand-in/close?code=3000"))
        eventually(5, "StopCurrentService") { events.any { it === StopCurrentService } }
        // After code 3000 no tick may reconnect: five 300 ms ticks later the relay reaches no
        // subscription.
        Thread.sleep(1500) // five ticks
        assertEquals(0, send("/topic/displays/ping"))
    }

    @Test
    fun `pings keep the connection, a silence longer than the ping interval makes the tick reconnect`() {
        val host = TestHost(backend.url)
        val events = host.record()
        fastReconnectTick()
        // Created without onCreate, so pingIntervalMs can be set by reflection before the watchdog
        // starts.
        val service = host.factory.getStompService()
        stomp = service
        // The watchdog's period and limit, 60 s in the service.
        StompService::class.java.getDeclaredField("pingIntervalMs").apply { isAccessible = true }.setLong(service, 5000)
        service.onCreate()
        deliver("/topic/displays/ping")
        // Twenty pings 250 ms apart span the first 5 s; send is enough here since deliver already
        // confirmed the subscription.
        repeat(20) {
            Thread.sleep(250)
            send("/topic/displays/ping")
        }
        // A reconnecting tick refetches the config first, so no ConfigChange means no reconnect
        // while pings came.
        assertFalse(events.any { it is ConfigChange }, "reconnected although pings came")
        // Once pings stop, a silence longer than 5 s must lead a tick to reconnect.
        eventually(20, "reconnected after the silence") { events.any { it is ConfigChange } }
        deliver("/topic/displays/ping")
    }

    private fun start(host: TestHost) {
        stomp = host.factory.getStompService().also { it.onCreate() }
    }

    /** Relays [body] to [destination]; answers how many subscriptions it reached. */
    private fun send(destination: String, body: String = "{}"): Int = post("stand-in/send?destination=$destination", body)

    private fun post(path: String, body: String = ""): Int = http.newCall(
        Request.Builder().url(backend.url + path).post(RequestBody.create(MediaType.parse("application/json"), body)).build()
    ).execute().use { it.body()!!.string().trim().toInt() }

    /** Sends as soon as [destination] is subscribed: a relay that reaches no subscription changes nothing. */
    private fun deliver(destination: String, body: String = "{}") =
        eventually(10, "$destination subscribed") { send(destination, body) == 1 }

    /** StompService's reconnect tick, the only interval(50, 50, SECONDS) on the io scheduler, runs every 300 ms. */
    private fun fastReconnectTick() = RxJavaPlugins.setIoSchedulerHandler { io ->
        object : Scheduler() {
            // Workers pass through unchanged; only direct periodic scheduling is rewritten.
            override fun createWorker(): Worker = io.createWorker()

            // An interval(50, 50, SECONDS) arrives as 50 000 ms for both delay and period and is
            // replaced by 300 ms; any other pair goes to the real io scheduler as given.
            override fun schedulePeriodicallyDirect(run: Runnable, initialDelay: Long, period: Long, unit: TimeUnit): Disposable =
                if (unit.toMillis(initialDelay) == 50_000L && unit.toMillis(period) == 50_000L) {
                    io.schedulePeriodicallyDirect(run, 300, 300, TimeUnit.MILLISECONDS)
                } else {
                    io.schedulePeriodicallyDirect(run, initialDelay, period, unit)
                }
        }
    }

    /** What the stand-in prints while [block] runs: a line per request and per WebSocket it opens. */
    private fun standInOutput(block: () -> Unit): String {
        val out = System.out
        val copy = ByteArrayOutputStream()
        // Each byte is written both to the real stdout and to the copy, with autoflush on.
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                out.write(b)
                copy.write(b)
            }
        }, true))
        try {
            block()
        } finally {
            // Restored in finally, so a failing block does not leave later test output captured.
            System.setOut(out)
        }
        return copy.toString()
    }
}
