/*
 * Checks which ad DisplayController.findFrameAdvertisement picks for a frame once playlist,
 * display config, schedule and ads are loaded from a sample backend. The loads run in that order.
 * The first three are waited on with blockingFirst. The ad load is not waited on, so each test
 * polls adv_frame until it holds two rows before asking for a frame.
 */
package cloud.dorvitia.library

import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The library's side of the planner on the playback path (DisplayController.findFrameAdvertisement
 * over the stored schedule, playlist and ads): which ad a frame gets, and what it gets instead.
 */
class FramePlanningTest {
    private val backend = SampleBackend()

    @AfterEach
    fun stop() = backend.stop()

    @Test
    fun `a frame without a planner gets 3 s of black, a planned ad without its file is asked for and replaced by the no-content picture`() {
        val host = TestHost(backend.url)
        val controller = host.factory.displayController
        // The result pairs the 42 passed in with a second pair: a duration in milliseconds and the
        // chosen ad, or null.
        fun next(frameId: Long) = controller.findFrameAdvertisement(42, 0, null, frameId, false)

        assertEquals(Pair(42L, Pair(3000L, null)), next(1))

        controller.loadPlaylist().blockingFirst()
        controller.loadDisplayConfigAndFrames().blockingFirst()
        controller.loadSchedule().blockingFirst() // builds the planners
        controller.loadAdvertisementsOfServer()
        eventually(10, "ads stored") { host.query("select * from adv_frame").size == 2 }

        // Ad 501 of the fixed slot has no file yet: the backend is asked for it again, the slot stays black.
        val (_, blank) = next(1)
        assertEquals(3000L, blank.first)
        assertEquals(-1L, blank.second!!.advertisementId)
        assertTrue(blank.second!!.filePath!!.endsWith("error_no_content.jpg"))
        eventually(5, "ad 501 requested") { backend.received("api/v1.5/displays/advertisements/load/all").contains("""{"advertisements":[501]}""") }

        val file = File(backend.data, "files/demo.jpg")
        // Marks the picture as present and valid with its real length. After this the planner
        // returns ad 501 itself with its 5000 ms slot.
        controller.registerMedia("files/demo.jpg", file.absolutePath, true, file.length())
        val (_, planned) = next(1)
        assertEquals(5000L, planned.first)
        assertEquals(501L, planned.second!!.advertisementId)
        assertEquals(file.absolutePath, planned.second!!.filePath)
    }

    @Test
    fun `a fixed schedule skips a playlist without slots and plays the next playlist that holds the time`() {
        val d = "api/v1.5/displays"
        // Answers are set before the TestHost is created so its loads read them. Playlist 10 holds
        // one fixed 5000 ms slot for ad 501, and playlist 11 holds none.
        backend.answer("GET/$d/playlists.json", """{"lastUpdated":1000,"playlists":[
            {"id":10,"name":"Frame 1","distributionPolicy":0,"lastUpdated":1000,"slots":[
              {"id":101,"type":"fixed","advertisement":501,"weight":1,"lastUpdated":1000,"duration":5000}]},
            {"id":11,"name":"Empty","distributionPolicy":0,"lastUpdated":1000,"slots":[]}]}""")
        // Frame 1 lists playlist 11 before 10, both with the same start and end. Ad 501 can
        // therefore only come back if the empty playlist is passed over.
        backend.answer("GET/$d/schedule.json", """{"lastUpdated":1000,"list":[{"id":30,"name":"Frame 1","lastUpdated":1000,
            "defaultPlaylist":null,"repeat":"no_repeat","frames":[1],"items":[
              {"playlist":11,"start":0,"end":4102444800000},{"playlist":10,"start":0,"end":4102444800000}]}]}""")
        val host = TestHost(backend.url)
        val controller = host.factory.displayController
        controller.loadPlaylist().blockingFirst()
        controller.loadDisplayConfigAndFrames().blockingFirst()
        controller.loadSchedule().blockingFirst()
        controller.loadAdvertisementsOfServer()
        eventually(10, "ads stored") { host.query("select * from adv_frame").size == 2 }
        val file = File(backend.data, "files/demo.jpg")
        controller.registerMedia("files/demo.jpg", file.absolutePath, true, file.length())

        val (_, planned) = controller.findFrameAdvertisement(42, System.currentTimeMillis(), null, 1, false)
        assertEquals(501L, planned.second!!.advertisementId)
    }
}
