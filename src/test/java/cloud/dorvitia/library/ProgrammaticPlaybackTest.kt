/*
 * Plays frame 1 with a programmatic ad and checks the recommendation-system calls and stored rows.
 * answer writes a reply file at "METHOD/path" under the SampleBackend's data directory. play()
 * overwrites the playlists, media plan, check and load files, lists the given ad ids as the
 * recommendation answer, and adds a reserve playlist. It then starts the services through the
 * host, chaining a bus hook that answers every PreloadAdvertisement with a successful Preloaded.
 * The tests poll backend.received and the host's tables until the expected rows or requests
 * appear.
 */
package cloud.dorvitia.library

import cloud.dorvitia.commonapi.ChangeAdvertisement
import cloud.dorvitia.commonapi.ICustomService
import cloud.dorvitia.commonapi.PreloadAdvertisement
import cloud.dorvitia.commonapi.Preloaded
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Jobs 8 and 11, programmatic ads: the demo data with frame 1 on a media plan that holds one
 * programmatic ad (503, provider BBDO) in place of its picture 501, and a reserve playlist that
 * names 501. The services run as the host starts them and the host answers each preload.
 */
class ProgrammaticPlaybackTest {
    private val backend = SampleBackend()
    /**
     * Filled by startPlayback and destroyed in reverse order after each test.
     */
    private val services = mutableListOf<ICustomService>()
    private val show = "api/v1.5/displays/recommendation-system/show"

    @AfterEach
    fun stop() {
        services.reversed().forEach { it.onDestroy() }
        backend.stop()
    }

    /**
     * Creates missing parent directories and overwrites any earlier reply at the same path.
     */
    private fun answer(methodAndPath: String, text: String) =
        File(backend.data, methodAndPath).apply { parentFile.mkdirs() }.writeText(text)

    private fun play(vararg recommended: Long): TestHost {
        val d = "api/v1.5/displays"
        answer("GET/$d/playlists.json", """{"lastUpdated":1000,"playlists":[
            {"id":10,"name":"Frame 1","distributionPolicy":0,"lastUpdated":1000,"slots":[
              {"id":101,"type":"autoRange","advertisement":null,"weight":1,"lastUpdated":1000,"duration":60000}]}]}""")
        // Frame 1's only media plan part lists just 503, so every planned show is the programmatic
        // ad.
        answer("GET/$d/1/mediaplan.json",
            """{"genTimeStamp":2000,"parts":[{"duration":60000,"entries":[503],"genTimeStamp":2000,"startTimeStamp":0}]}""")
        // A new checksum together with 503 and 504 in the list makes the host load the changed ad
        // set.
        answer("GET/$d/advertisements/check.json", """{"checkSum":"demo-2","advertisements":[
            {"id":501,"lastChanged":1000,"isOnlyFixed":true},{"id":502,"lastChanged":1000,"isOnlyFixed":true},
            {"id":503,"lastChanged":1000,"isOnlyFixed":false},{"id":504,"lastChanged":1000,"isOnlyFixed":true}]}""")
        // Ad 504 gets its own media file, copied from the demo picture.
        File(backend.data, "files/demo.jpg").copyTo(File(backend.data, "files/demo-2.jpg"))
        val load = File(backend.data, "POST/$d/advertisements/load.json")
        // The two ads are spliced in before the closing brackets of load.json; the search text has
        // to match the file's ending exactly, or replace leaves the file unchanged and 503 and 504
        // are never served.
        load.writeText(load.readText().replace("""   ]}
]}""", """   ,{"id": 503, "title": "Programmatic", "frames": [{"id": 1}], "type": "programmatic", "active": true,
     "duration": 5000, "weight": 1, "lastChanged": 1000, "showOptions": [], "programmaticPlug": false,
     "programmaticProvider": "BBDO"}
    ,{"id": 504, "title": "Second picture", "frames": [{"id": 1, "media": "files/demo-2.jpg"}], "media": "files/demo-2.jpg",
     "type": "picture", "active": true, "duration": 1500, "weight": 1, "lastChanged": 1000, "showOptions": [], "programmaticPlug": false}]}
]}"""))
        // Each id becomes one recommended media entry with a single count URL; play(999) names an
        // ad with no local data.
        val medias = recommended.joinToString(",") { """{"advertisementId":$it,"counts":["https://count/1"],"campaignId":50}""" }
        answer("POST/$show.json", """{"medias":[$medias],
            "frame":1,"type":"cot","reqId":"req-1","additionalInfo":null}""")
        // The unshow and counts posts are both answered with status 200.
        answer("POST/$d/recommendation-system/unshow.status", "200")
        answer("POST/$d/recommendation-system/counts.status", "200")
        // Reserve entry 900 names picture 501 for frame 1; its lastUpdated of 3000 is read back by
        // the third test.
        answer("GET/$d/recommendation-system/cot/reserv-playlists.json", """{"lastUpdated":3000,"list":[{"frame":1,"playlist":[
            {"id":900,"created":100,"startDate":0,"endDate":4102444800000,"advertisement":501,"schedule":[{"startTime":0,"endTime":86400}]}]}]}""")

        val host = TestHost(backend.url)
        // Keeps the hook already installed and calls it first, so events are still passed on when
        // the preload answer is added.
        val hostPart = host.bus.host
        host.bus.host = { event ->
            hostPart?.invoke(event)
            if (event is PreloadAdvertisement) host.bus.sendEvent(Preloaded(event.frameId, true, event.uuid))
        }
        host.startPlayback(services)
        return host
    }

    @Test
    fun `a programmatic ad asks the recommendation system, plays the local ad it names and sends its counts`() {
        val host = play(501)
        eventually(60, "the recommended ad shown and its counts sent") {
            backend.received("api/v1.5/displays/recommendation-system/counts").isNotEmpty()
        }
        val request = backend.received(show).first()
        // The show request carries frame 1 and the programmatic ad 503.
        assertTrue("\"frame\":1" in request && "\"advertisementId\":503" in request, request)
        val counts = backend.received("api/v1.5/displays/recommendation-system/counts").first()
        assertTrue("\"frame\":1" in counts && "\"advertisementId\":501" in counts && "\"counts\":[\"https://count/1\"]" in counts
            && "\"reqId\":\"req-1\"" in counts && "\"type\":\"cot\"" in counts, counts)
        // The impression stores the shown ad 501 with 503 as its programmatic id and the
        // recommendation's reqId.
        assertTrue(host.query("select advertisementId, cotType, programmaticId from impression where reqId = ?", "req-1")
            .contains(listOf("501", "pShort", "503")))
    }

    @Test
    fun `a queued recommendation whose file is gone is skipped, and the ad shown before it keeps its impression`() {
        val host = play(501, 504)
        // Recording starts before the downloads, so the first shows are captured too.
        val events = host.record()
        eventually(60, "both recommended ads downloaded") {
            host.query("select * from adv_frame where frameId = ? and advertisementId in (?, ?) and isLoaded = ?", 1, 501, 504, 1).size == 2
        }
        // Deleting 504's downloaded file after it counts as loaded is what the skip must notice.
        File(host.query("select filePath from adv_frame where advertisementId = ?", 504).single()[0]!!).delete()
        eventually(60, "the missing file noticed") {
            // The missing file is reported by posting 504 to load/all.
            backend.received("api/v1.5/displays/advertisements/load/all").contains("""{"advertisements":[504]}""")
        }
        // The tick that showed the first recommended ad found the second one's file gone.
        val shown = events.filterIsInstance<ChangeAdvertisement>().filter { it.frameId == 1L }
        // Takes the show just before the last demo.jpg show of frame 1, the ad that played before
        // the recommended one.
        val before = shown[shown.indexOfLast { it.target!!.endsWith("files/demo.jpg") } - 1]
        eventually(5, "impression of the ad shown before stored") {
            host.query("select * from impression where uuid = ?", before.uuid).isNotEmpty()
        }
    }

    @Test
    fun `the reserve playlist is stored and its ad plays when the recommendation names no local ad`() {
        val host = play(999)
        eventually(60, "the reserve ad shown") {
            host.query("select advertisementId from impression where reqId = ?", "900").isNotEmpty()
        }
        // The reserve playlist row is stored as id 900, frame 1, ad 501.
        assertEquals(listOf(listOf("900", "1", "501")), host.query("select id, frame, advertisement from reserve_cot"))
        assertEquals(3000L, host.factory.dataSyncManager.getReserveCotBBDOLastUpdated())
        assertEquals(listOf(listOf("501", "pReserv", "programmatic")),
            host.query("select advertisementId, cotType, type from impression where reqId = ?", "900").distinct())
        val unshow = backend.received("api/v1.5/displays/recommendation-system/unshow").first()
        // Unshow reports the programmatic ad 503 on frame 1 with reason 4.
        assertTrue("\"frame\":1" in unshow && "\"advertisementId\":503" in unshow && "\"reason\":4" in unshow, unshow)
    }
}
