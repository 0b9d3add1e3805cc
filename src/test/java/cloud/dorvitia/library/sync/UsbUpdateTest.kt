/*
 * Builds update.zip in a temporary stick folder and starts RecordService on a TestHost that
 * reports that folder. It then follows the ChangeAdvertisement events that show the update pages
 * on frame 7. The display config is stored with lastUpdated 1 while the zip carries 2, so the
 * stored value shows whether the update was applied or rolled back. A complete zip must import
 * playlists, schedules, checksum, config and the ad's file, and then resume playback. A zip
 * without the media file must keep lastUpdated at 1, show the error page and write a
 * contentUpdateError_ log to the stick.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.commonapi.ChangeAdvertisement
import cloud.dorvitia.commonapi.ConfigChange
import cloud.dorvitia.commonapi.RestartPlay
import cloud.dorvitia.library.LibraryFactory
import cloud.dorvitia.library.LocalSeed
import cloud.dorvitia.library.RecordService
import cloud.dorvitia.library.TestHost
import host.ExamplePosition
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Job 16: the USB update that RecordService runs when the example host's USB stand-in reports a
 * stick folder. update.zip holds data.json (ServerUpdateContent) and files/<media>.
 */
class UsbUpdateTest {
    private val stick = Files.createTempDirectory("stick").toFile()
    private val media = byteArrayOf(1, 2, 3, 0x0d, 0x0a, 4)
    /**
     * Kept so that stop() can destroy the service a test started; it stays null if start() never
     * ran.
     */
    private var record: RecordService? = null

    @AfterEach
    fun stop() {
        record?.onDestroy()
    }

    /**
     * With withFiles false the zip omits the only media file the ads need, so the import has to
     * abort.
     */
    private fun stickWithUpdate(apiVersion: String, withFiles: Boolean) {
        val data = """{"apiVersion":"$apiVersion","advertisementsCheckSum":"sum-1",
            "playlist":{"lastUpdated":5,"playlists":[]},"schedules":{"lastUpdated":6,"list":[]},
            "advertisements":${LocalSeed.adsJson(LocalSeed.ad(42, "ad42.jpg"))},"mediaPlans":null,"campaignLimits":null,
            "displayConfig":${LocalSeed.gson.toJson(LocalSeed.config(lastUpdated = 2))}}"""
        ZipOutputStream(File(stick, "update.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("data.json"))
            zip.write(data.toByteArray())
            if (withFiles) {
                zip.putNextEntry(ZipEntry("files/ad42.jpg"))
                zip.write(media)
            }
        }
    }

    /** A display with frame 7 whose host reports [stick] as soon as RecordService starts. */
    private fun start(paired: Boolean = true): TestHost {
        // paired false gives a player with no stored applications info, as the second test needs.
        val host = TestHost("http://127.0.0.1:1/", stick = stick, paired = paired)
        host.factory.dataSyncManager.saveDisplayConfig(LocalSeed.config(lastUpdated = 1))
        // onCreate starts the service, which finds the stick and begins the update.
        record = (host.factory.getRecordService(ExamplePosition(null)) as RecordService).also { it.onCreate() }
        return host
    }

    /**
     * Calling this twice in a row checks first the start page, then the result page, both shown on
     * frame 7 as real files.
     */
    private fun TestHost.page(name: String): File {
        // The filter skips ordinary ad changes that may arrive between update pages.
        val shown = await<ChangeAdvertisement>(20) { it.target?.contains("updateFolder") == true }
        assertEquals(7L, shown.frameId)
        assertEquals(File(root, "updateFolder/$name").absolutePath, shown.target)
        assertTrue(File(shown.target!!).isFile, "$name shipped in updateFolder.zip")
        return File(shown.target!!)
    }

    @Test
    fun `update zip on a stick updates the player and playback resumes`() {
        stickWithUpdate("v1.5", withFiles = true)
        val host = start()
        host.page("index_start.html")
        host.page("index_success.html")

        val sql = host.factory.dataSyncManager
        // These values come from data.json: config 2, playlists 5, schedules 6 and checksum sum-1.
        assertEquals(2L, host.factory.config().lastUpdated)
        assertEquals(5L, sql.getPlaylistLastUpdateTime())
        assertEquals(6L, sql.getScheduleLastUpdated())
        assertEquals("sum-1", sql.getAdvertisementCheckSum())
        val copied = File(LibraryFactory.rootDirectory, "files/ad42.jpg")
        // The media bytes must be copied unchanged into the library's files folder.
        assertArrayEquals(media, copied.readBytes())
        // The ad's stored filePath must point at the copied file.
        val ad = host.factory.displayController.findAdvertisement(42, 7, false, null)!!.second
        assertEquals(copied.absolutePath, ad.filePath)
        assertTrue(stick.list()!!.none { it.startsWith("contentUpdateError_") })

        // 30 s later the config change is passed on and playback resumes.
        host.await<ConfigChange>(40)
        host.await<RestartPlay>(10)
        // After the update pages, frame 7 shows content from outside updateFolder again.
        val next = host.await<ChangeAdvertisement>(10) { it.frameId == 7L }
        assertTrue(next.target?.contains("updateFolder") != true)
    }

    @Test
    fun `a player with no stored applications info takes the newer config`() {
        stickWithUpdate("v1.5", withFiles = true)
        val host = start(paired = false)
        host.page("index_start.html")
        host.page("index_success.html")
        assertEquals(2L, host.factory.config().lastUpdated)
    }

    @Test
    fun `a failed update is rolled back, shown and written to the stick`() {
        stickWithUpdate("v1.5", withFiles = false)
        val host = start()
        host.page("index_start.html")
        val page = host.page("index_custom_error.html").readText()
        val reason = "Content for advertisement 42  frame 7 not found. Abort update"
        assertTrue(page.contains("Content update error. Message: $reason"), page)

        // Rollback leaves the config at the lastUpdated 1 that start() stored.
        assertEquals(1L, host.factory.config().lastUpdated)
        // single fails if no log, or more than one log, was written.
        val log = stick.listFiles()!!.single { it.name.startsWith("contentUpdateError_") }
        assertTrue(log.readText().contains(reason), log.readText())
    }
}
