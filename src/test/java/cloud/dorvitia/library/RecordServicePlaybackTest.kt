/*
 * Runs the four services against the demo backend with a bus hook that plays the host's part. The
 * hook answers each preload, asks for 12 s on the interactive preload and reports variables when
 * the interactive page is shown. The test waits for both ads' impressions, checks the durations
 * and stored variables, then sends the restart events. Finally it ages the impressions and
 * replaces one service with a fresh SyncService to check the upload.
 */
package cloud.dorvitia.library

import cloud.dorvitia.commonapi.ChangeAdvertisement
import cloud.dorvitia.commonapi.ICustomService
import cloud.dorvitia.commonapi.PreloadAdvertisement
import cloud.dorvitia.commonapi.Preloaded
import cloud.dorvitia.commonapi.RestartFramePlay
import cloud.dorvitia.commonapi.RestartPlay
import cloud.dorvitia.commonapi.WebPlayBackData
import cloud.dorvitia.commonapi.WebResponseData
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Job 11: the four services against the demo data, the host answering each preload; the
 * interactive page on frame 2 asks for 12 s instead of its 8 s and reports a variable.
 */
class RecordServicePlaybackTest {
    private val backend = SampleBackend()
    private val services = mutableListOf<ICustomService>()

    @AfterEach
    fun stop() {
        services.reversed().forEach { it.onDestroy() }
        backend.stop()
    }

    @Test
    fun `each frame plays its planned ad after the host's preload answer, impressions are stored and uploaded, restarts restart`() {
        val host = TestHost(backend.url)
        val events = host.record()
        // The hook installed by record() is kept and called first, so every event is still
        // captured.
        val recorded = host.bus.host
        host.bus.host = { event ->
            recorded?.invoke(event)
            if (event is PreloadAdvertisement) {
                host.bus.sendEvent(Preloaded(event.frameId, true, event.uuid))
                if (event.type == "interactive") {
                    host.bus.sendEvent(WebResponseData(event.frameId, "setDuration", mapOf("duration" to 12000.0), event.uuid))
                }
            }
            if (event is ChangeAdvertisement && event.type == "interactive") {
                // Of these variables only the numeric clicks is stored; the skipped list is absent
                // from web_variables.
                host.bus.sendEvent(WebPlayBackData(event.frameId, mapOf("clicks" to 3.0, "skipped" to listOf(1)), event.uuid))
            }
        }
        host.startPlayback(services)

        // Matches by file suffix, since targets are absolute paths under the host's directories.
        fun shown(frameId: Long, file: String) = events.filterIsInstance<ChangeAdvertisement>()
            .filter { it.frameId == frameId && it.target?.endsWith(file) == true }
        eventually(60, "both ads shown and their impressions stored") {
            // group by yields one row per ad, so a size of 2 means both 501 and 502 have
            // impressions.
            host.query("select advertisementId from impression where advertisementId in (?, ?) group by advertisementId", 501, 502).size == 2
        }
        // Until the media are in, each frame shows the "no content" picture that ships with the library.
        assertTrue(shown(1, "error_no_content.jpg").isNotEmpty())
        assertEquals(5000L, shown(1, "files/demo.jpg").first().duration)
        val page = shown(2, "files/demo-page/index.html").first()
        assertEquals(12000L, page.duration)
        // The preload still carries the planned 8000 ms; only the shown duration and the
        // impression use the requested 12000.
        assertEquals(8000L, events.filterIsInstance<PreloadAdvertisement>().first { it.uuid == page.uuid }.durationInMsc)
        assertEquals(listOf(listOf("2", "12000")), host.query("select frameId, duration from impression where uuid = ?", page.uuid))
        assertEquals(listOf(listOf("""[{"key":"clicks","value":3.0}]""")), host.query("select variables from web_variables where uuid = ?", page.uuid))

        // RestartFramePlay restarts one player, RestartPlay all: a new player opens with the placeholder.
        var mark = events.size
        host.bus.sendEvent(RestartFramePlay(1))
        eventually(5, "frame 1 restarted") { events.drop(mark).any { it is ChangeAdvertisement && it.frameId == 1L && it.target!!.endsWith("error_no_content.jpg") } }
        mark = events.size
        host.bus.sendEvent(RestartPlay())
        eventually(5, "both frames restarted") {
            events.drop(mark).filterIsInstance<ChangeAdvertisement>().filter { it.target?.endsWith("error_no_content.jpg") == true }
                .map { it.frameId }.toSet() == setOf(1L, 2L)
        }

        // Impressions older than a minute go up with SyncService's upload (3 s after it starts).
        // (the row id is frameId/advertisementId/time, so it moves along)
        host.update("update impression set time = time - ?, id = frameId || ? || advertisementId || ? || (time - ?)",
            120000, "/", "/", 120000)
        // The service at index 1 is destroyed and a new SyncService is created, so its delayed
        // upload runs again with the aged rows.
        services.removeAt(1).onDestroy()
        services += host.factory.getSyncService().also { it.onCreate() }
        eventually(15, "impressions uploaded") { host.query("select isUploaded from impression where uuid = ?", page.uuid) == listOf(listOf("1")) }
        val upload = backend.received("api/v1.5/displays/impressions").joinToString()
        assertTrue("\"advertisement\":501" in upload && "\"advertisement\":502" in upload, upload)
        // The upload sends the show's uuid as gid and carries the stored clicks variable.
        assertTrue("\"gid\":\"${page.uuid}\"" in upload && "\"key\":\"clicks\",\"value\":3.0" in upload, upload)
    }
}
