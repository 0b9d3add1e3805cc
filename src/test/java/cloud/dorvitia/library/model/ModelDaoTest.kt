/*
 * Exercises the model DAOs on the database a TestHost builds, writing rows the way sync, download
 * and planning code would and reading them back. The DatabaseManager comes from the host's display
 * controller, and the tests rely on rows saved through dataSyncManager being visible through its
 * DAOs. Four tests check stored rows: campaign listing, frame rows that share a media, a media
 * with no frame mapping, and a plan save that is rolled back. The last builds a Gson with
 * AnnotatedDeserializer for Trigger and parses JSON that has no timeout key.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.library.TestHost
import cloud.dorvitia.library.api.data.Advertisement
import cloud.dorvitia.library.api.data.AdvertisementsNew
import cloud.dorvitia.library.api.data.Campaign
import cloud.dorvitia.library.sync.DatabaseManager
import cloud.dorvitia.library.sync.DisplayManager
import com.google.gson.GsonBuilder
import java.io.File
import java.net.URI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/**
 * The model DAOs and the trigger deserializer, on the DB the library builds for a host: rows written
 * and read back as the sync, download and planning jobs do.
 */
class ModelDaoTest {
    private val host = TestHost("http://127.0.0.1:9/")
    /**
     * Cast to DisplayManager because the DAOs are reached only through its databaseManager; the
     * cast throws if the factory supplies a different DisplayController.
     */
    private val databaseManager: DatabaseManager = (host.factory.displayController as DisplayManager).databaseManager

    @Test
    fun `a campaign ad with several show options is listed once`() {
        // One ad on frame 11 with two show options; the check below expects it back once, not once
        // per option.
        val ad = Advertisement(101, "ad101", null, null, listOf(FrameDTO(11, null, "http://media/101.mp4", null, null)),
            URI("http://media/101.mp4"), "video", true, 10, 0, 1, null, listOf("sound", "fullscreen"), null, null)
        host.factory.dataSyncManager.saveAdvertisements(AdvertisementsNew(0, 1, listOf(
            Campaign(1, "c1", 0, 0, false, false, false, "uniform", listOf(ad), null, null, null))), 0, emptyList())
        // Writes a one-byte file and registers it under the ad's media URL before the campaign
        // query runs.
        host.factory.displayController.registerMedia("http://media/101.mp4", File(host.root, "101.mp4").apply { writeText("x") }.absolutePath, true, 1)

        // Mapping the rows to ids makes any duplicate show up as a repeated 101 in the list.
        assertEquals(listOf(101L), databaseManager.advertisementDao.loadAdvertisementsByCampaign(1, 11, "", System.currentTimeMillis()).map { it.id })
    }

    @Test
    fun `a frame row sharing the media of a failed download is not made ready`() {
        val dao = databaseManager.frameAdvertisementDao
        fun row(frame: Long) = FrameAdvertisementModel().apply { frameId = frame; advertisementId = 5; media = "m5"; isValid = false }
        // Frame 11 gets media m5 first, and its failed download (false) is recorded before frame
        // 12's row exists.
        dao.setNewAdvertisementForFrame(listOf(row(11)))
        dao.setDownloadingCompleteStatus("m5", "/files/m5.mp4", false, 10)
        dao.setNewAdvertisementForFrame(listOf(row(12)))
        // updateData on frame 12's row must not copy a file path or a ready flag from the failed
        // download of the shared media.
        dao.updateData(listOf(row(12)))

        // The !! fails the check if no row was stored for ad 5 on frame 12.
        val copied = dao.getFrameAdvertisementById(5, 12)!!
        assertNull(copied.filePath)
        assertFalse(copied.isValid)
        assertFalse(copied.isLoaded)
    }

    @Test
    fun `a media with no frame mappings is saved`() {
        databaseManager.mediaDao.saveMedia(listOf(MediaModel().apply { id = "m1"; url = "ftp://127.0.0.1/m1" }), emptyList())

        assertEquals(listOf("m1"), databaseManager.mediaDao.queryForAll().map { it.id })
    }

    @Test
    fun `a plan save that fails keeps the frame's previous plan`() {
        fun part(start: Long, vararg ids: Long) = PlanningResultModel().apply { frameId = 11; startTimeStamp = start; endTimeStamp = null; entries = ids.toTypedArray() }
        val dao = databaseManager.planningResultDao
        // Frame 11 starts with a one-part plan that lists only ad 101.
        dao.saveData(listOf(part(0, 101)), 11)

        // Two parts with the same start share one key, so the second insert fails.
        assertThrows(Exception::class.java) { dao.saveData(listOf(part(0, 102), part(0, 103)), 11) }
        // At time 50 the plan saved first, starting at 0, still answers with [101], so the failed
        // save left no partial rows.
        assertEquals(listOf(101L), dao.getData(11, 50)?.second?.toList())
    }

    @Test
    fun `a trigger with a completion URL and no timeout is read`() {
        val gson = GsonBuilder().registerTypeAdapter(Trigger::class.java, AnnotatedDeserializer<Trigger>()).create()
        // The JSON has no timeout key; the deserializer must leave it null instead of failing.
        val trigger = gson.fromJson("""{"trigger":"5","type":"interrupt","onCompleteURL":"http://127.0.0.1/done"}""", Trigger::class.java)

        assertEquals("http://127.0.0.1/done", trigger.onCompleteURL)
        assertNull(trigger.timeout)
    }
}
