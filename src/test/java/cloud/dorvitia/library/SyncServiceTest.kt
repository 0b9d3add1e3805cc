package cloud.dorvitia.library

import backend.BackendStandIn
import cloud.dorvitia.commonapi.AdvertisementCountResult
import cloud.dorvitia.commonapi.ConfigChange
import cloud.dorvitia.commonapi.DownloadFile
import cloud.dorvitia.commonapi.ICustomService
import cloud.dorvitia.commonapi.RestartPlay
import cloud.dorvitia.commonapi.StartActivityEvent
import cloud.dorvitia.commonapi.StopAllServices
import cloud.dorvitia.commonapi.StopBroadcast
import cloud.dorvitia.commonapi.UpdateAdvertisementTime
import java.net.URL
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 8: SyncService against the backend stand-in serving the demo data folder. */
class SyncServiceTest {
    private val backend = SampleBackend()
    private var sync: ICustomService? = null
    private var restarted: BackendStandIn? = null

    @AfterEach
    fun stop() {
        // Destroyed before the servers stop, so its retries do not run against closed ports.
        sync?.onDestroy()
        restarted?.stop()
        backend.stop()
    }

    @Test
    fun `the start chain plans both frames, the ads come in as downloads, acks and statuses go out, a 401 ping resets`() {
        val host = TestHost(backend.url)
        val events = host.record()
        sync = host.factory.getSyncService().also { it.onCreate() }

        eventually(30, "download statuses posted after the ads were loaded") {
            backend.received("api/v1.5/displays/content/download-status").any { "demo-1" in it }
        }
        // The first two events are sent before any ad is loaded: "-" as the time and a count of 0.
        assertEquals(UpdateAdvertisementTime("-"), events[0]) // nothing loaded yet
        assertEquals(AdvertisementCountResult(0), events[1])
        // playlists -> config -> schedule, then the planners and RestartPlay
        val change = events.filterIsInstance<ConfigChange>().first()
        assertEquals(7L, change.config!!.id)
        assertEquals(listOf(1L, 2L), change.frames.map { it.id })
        assertTrue(events.indexOf(change) < events.indexOfFirst { it is RestartPlay })
        assertEquals(listOf(1L, 2L), host.factory.getFrames().map { it.id })
        // advertisements check -> load -> one DownloadFile per media -> UpdateAdvertisementTime
        val downloads = events.filterIsInstance<DownloadFile>()
        // A set, as the two downloads may come in either order: ad 501's picture on frame 1, ad
        // 502's interactive page on frame 2.
        assertEquals(
            setOf(DownloadFile("files/demo.jpg", "picture", 501, 1), DownloadFile("files/demo-page.zip", "interactive", 502, 2)),
            downloads.toSet()
        )
        // Only events after the last download are searched, so the time must be updated once the
        // downloads were announced.
        assertTrue(events.drop(events.indexOf(downloads.last())).any { it is UpdateAdvertisementTime && it.time != "-" })
        // the full ack at start, then one carrying the ads' checksum
        val acks = backend.received("api/v1.5/displays/content/sync-ack")
        assertTrue(acks.any { "\"contentChecksum\":\"demo-1\"" in it && "\"advertisementsChanged\":1000" in it }, acks.toString())
        val statuses = backend.received("api/v1.5/displays/content/download-status").last { "demo-1" in it }
        assertTrue("\"advertisementId\":501" in statuses && "\"advertisementId\":502" in statuses, statuses)
        assertEquals(listOf(listOf("50", "1", "1000")), host.query("select campaignId, frameId, limitCount from impession_limits"))

        // A 401 ping stops everything and drops the pairing and the stored state.
        sync!!.onDestroy()
        backend.answer("GET/api/v1.5/displays/ping.status", "401")
        events.clear()
        sync = host.factory.getSyncService().also { it.onCreate() }
        eventually(15, "StartActivityEvent after the 401 ping") { events.any { it === StartActivityEvent } }
        // The three events must arrive in this order; other events between them are filtered out.
        assertEquals(
            listOf(StopBroadcast, StopAllServices, StartActivityEvent),
            events.filter { it === StopBroadcast || it === StopAllServices || it === StartActivityEvent }
        )
        // A 401 drops the stored pairing and the saved frames.
        assertNull(host.factory.applicationInfo())
        assertEquals(emptyList<Any>(), host.factory.getFrames())
    }

    @Test
    fun `a start chain still retrying at destroy stops with it`() {
        val port = URL(backend.url).port
        // With the backend stopped, the first playlists load of the new service fails.
        backend.stop()
        val host = TestHost(backend.url)
        val events = host.record()
        val service = host.factory.getSyncService().also { it.onCreate() }
        Thread.sleep(1000) // the first playlists load fails, no frames yet: retried every 10 s
        service.onDestroy()
        restarted = BackendStandIn(port, backend.data).apply { start(5000, true) }
        Thread.sleep(11_000)
        assertFalse(events.any { it is ConfigChange })
    }
}
