/*
 * Drives DownloadService against a sample backend, either fed by SyncService's events through the
 * test host's bus or given a DownloadFile directly. The first test checks two things: a zip is
 * unpacked and stored under its index page, and a zero-byte picture stays unregistered and is
 * asked for again. The second test checks that destroying the service stops a pending retry.
 */
package cloud.dorvitia.library

import cloud.dorvitia.commonapi.DownloadFile
import cloud.dorvitia.commonapi.ICustomService
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 9: the DownloadFile events that SyncService sends, handed to DownloadService by the host's bus. */
class DownloadServiceTest {
    private val backend = SampleBackend()
    /**
     * Services started in a test are collected here so stop() destroys them before the backend
     * shuts down.
     */
    private val services = mutableListOf<ICustomService>()

    @AfterEach
    fun stop() {
        services.forEach { it.onDestroy() }
        backend.stop()
    }

    @Test
    fun `an interactive zip is unpacked and registered by its index page, an empty download is turned down`() {
        // A zero-byte picture on the backend: it is fetched, but the test expects no registered
        // path for ad 501.
        File(backend.data, "files/demo.jpg").writeBytes(ByteArray(0))
        val host = TestHost(backend.url)
        val events = host.record()
        val download = host.factory.getDownloadService()
        // Routes the bus's DownloadFile events to this service. Without it, the events SyncService
        // sends would reach no downloader.
        host.bus.downloadService = download
        services += download.also { it.onCreate() }
        services += host.factory.getSyncService().also { it.onCreate() }

        val files = File(host.root, "player/files")
        val page = File(files, "demo-page/index.html")
        eventually(30, "ad 502 registered") {
            host.query("select isLoaded from adv_frame where advertisementId = ?", 502) == listOf(listOf("1"))
        }
        // Each query row comes back as a list of strings. The stored path is the unpacked index
        // page, not the zip.
        assertEquals(
            listOf(listOf(page.absolutePath, "1", "204")),
            host.query("select filePath, isValid, contentLength from adv_frame where advertisementId = ?", 502)
        )
        assertTrue(page.readText().contains("Demo page"))
        assertTrue(!File(files, "demo-page.zip").exists(), "the zip is removed once unpacked")

        // The empty picture is not registered and leaves the queue, so the next round asks for it again.
        eventually(10, "demo.jpg downloaded") { File(files, "demo.jpg").exists() }
        Thread.sleep(1000)
        assertEquals(listOf(listOf(null, "0")), host.query("select filePath, isLoaded from adv_frame where advertisementId = ?", 501))
        // Cleared so that only events raised by the next startMediaDownloads call can satisfy the
        // check below.
        events.clear()
        (host.factory.displayController).startMediaDownloads()
        eventually(5, "a new DownloadFile for the picture") { DownloadFile("files/demo.jpg", "picture", 501, 1) in events }
    }

    @Test
    fun `a download still failing at destroy is not retried after it`() {
        val host = TestHost(backend.url)
        val download = host.factory.getDownloadService().also { it.onCreate() }
        download.onEvent(DownloadFile("files/late.jpg", "picture", 501, 1))
        Thread.sleep(1000) // the file is not there yet: 404
        // Destroyed by hand and never added to services, so stop() does not destroy it a second
        // time.
        download.onDestroy()
        File(backend.data, "files/late.jpg").writeText("late")
        Thread.sleep(11_000) // past the 10 s retry delay
        assertFalse(File(host.root, "player/files/late.jpg").exists())
    }
}
