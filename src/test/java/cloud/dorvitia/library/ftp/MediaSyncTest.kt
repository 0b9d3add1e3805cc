package cloud.dorvitia.library.ftp

import cloud.dorvitia.library.LocalSeed
import cloud.dorvitia.library.TestHost
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.mockftpserver.fake.FakeFtpServer
import org.mockftpserver.fake.UserAccount
import org.mockftpserver.fake.filesystem.DirectoryEntry
import org.mockftpserver.fake.filesystem.FileEntry
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem

/**
 * Job 15: MediaSync as RecordService starts it, over the real DB, for the `media` rows that ad 42's
 * frame data creates: an FTP folder synced recursively in atomic mode, one synced one level deep in
 * progressive mode, and an HTTP file. The io scheduler runs on a test clock: passes at 10 s and then
 * every 50 s, media checks every 50 s.
 */
class MediaSyncTest {
    // Binary media: CR LF pairs and lone LFs that an ASCII transfer would rewrite.
    private val binary = byteArrayOf(0x47, 0x0d, 0x0a, 0x00, 0x0a, 0x7f, 0x0d, 0x0a, 0x01)

    @Test
    fun `ftp and http sources are kept in step with their folders`() {
        val files = UnixFakeFileSystem().apply {
            add(DirectoryEntry("/media/sub"))
            add(FileEntry("/media/a.bin").apply { setContents(binary) })
            add(FileEntry("/media/sub/b.txt", "v1"))
            add(DirectoryEntry("/flat/deep"))
            add(FileEntry("/flat/c.bin").apply { setContents(binary) })
            add(FileEntry("/flat/deep/d.bin", "deep"))
        }
        val ftp = FakeFtpServer().apply {
            serverControlPort = 0
            systemName = "UNIX"
            addUserAccount(UserAccount("u", "p", "/"))
            fileSystem = files
        }
        var clip = "clip-1"
        val http = MockWebServer()
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(clip).setHeader("Last-Modified", "Wed, 16 Dec 2026 10:00:00 GMT")
        }
        http.start()
        ftp.start()
        while (!ftp.isStarted) Thread.sleep(10)
        val clock = TestScheduler()
        var sync: MediaSync? = null
        try {
            val host = TestHost("http://127.0.0.1:1/")
            val channel = File(host.root, "channel").apply { mkdirs() }
            val adFile = File(channel, "ad42.jpg").apply { writeBytes(ByteArray(4)) }
            val base = "ftp://u:p@127.0.0.1:${ftp.serverControlPort}"
            val tree = LocalSeed.syncInfo("m1", "$base/media", "tree", folder = true, recursive = true, mode = "atomic")
            val flat = LocalSeed.syncInfo("m2", "$base/flat", "flat", folder = true, recursive = false, mode = "progressive")
            val web = LocalSeed.syncInfo("m3", http.url("/clip.mp4").toString(), "web", folder = false, recursive = false, mode = "atomic")
            fun ads(vararg sync: String) = LocalSeed.adsJson(LocalSeed.ad(42, "ad42.jpg", syncInfo = sync.joinToString(",")))
            LocalSeed.seed(host, LocalSeed.config(), ads(tree, flat, web), listOf(42), mapOf("ad42.jpg" to adFile))
            val sql = host.factory.dataSyncManager
            fun names(media: String) = sql.getFilesByMediaId(media).map { it.name }.toSet()

            RxJavaPlugins.setIoSchedulerHandler { clock }
            val client = OkHttpClient()
            sync = MediaSync(sql, client, host.factory.displayController).also { it.startSync() }
            clock.triggerActions()
            clock.advanceTimeBy(10, TimeUnit.SECONDS)

            // First pass: everything is fetched, byte for byte.
            assertArrayEquals(binary, File(channel, "tree/a.bin").readBytes())
            assertEquals("v1", File(channel, "tree/sub/b.txt").readText())
            assertFalse(File(channel, "m1_download").exists(), "atomic staging folder left behind")
            assertArrayEquals(binary, File(channel, "flat/c.bin").readBytes())
            assertFalse(File(channel, "flat/deep").exists(), "one level only")
            assertEquals("clip-1", File(channel, "web/clip.mp4").readText())
            assertEquals(setOf("a.bin", "b.txt"), names("m1"))
            assertEquals(setOf("c.bin"), names("m2"))
            assertEquals(setOf("clip.mp4"), names("m3"))

            // Second pass: the changed file is fetched again, the unchanged ones keep their records,
            // and an unchanged Last-Modified skips the HTTP file.
            files.delete("/media/sub/b.txt")
            files.add(FileEntry("/media/sub/b.txt", "v2, longer"))
            clip = "clip-2"
            clock.advanceTimeBy(50, TimeUnit.SECONDS)
            assertEquals("v2, longer", File(channel, "tree/sub/b.txt").readText())
            assertEquals(setOf("a.bin", "b.txt"), names("m1"))
            assertEquals(setOf("c.bin"), names("m2"))
            assertEquals("clip-1", File(channel, "web/clip.mp4").readText())
            assertEquals(1, client.connectionPool().idleConnectionCount(), "skipped HTTP answer left its connection in use")

            // A file gone from the server is marked; so are the files of a media gone from the data.
            files.delete("/flat/c.bin")
            sql.saveAdvertisements(LocalSeed.gson.fromJson(ads(tree, flat), cloud.dorvitia.library.api.data.AdvertisementsNew::class.java),
                System.currentTimeMillis(), listOf(42))
            clock.advanceTimeBy(50, TimeUnit.SECONDS)
            assertNotNull(sql.getFilesByMediaId("m2").single().deletedTime)
            assertNotNull(sql.getFilesByMediaId("m3").single().deletedTime)
            assertNull(sql.getFilesByMediaId("m1").first().deletedTime)
            assertTrue(File(channel, "web/clip.mp4").exists(), "kept for filesKeepAlive (1 day)")

            // Once marked for longer than filesKeepAlive, the next media check deletes them.
            val dayAndMore = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)
            sql.saveFiles((sql.getFilesByMediaId("m2") + sql.getFilesByMediaId("m3")).onEach { it.deletedTime = dayAndMore })
            clock.advanceTimeBy(50, TimeUnit.SECONDS)
            assertFalse(File(channel, "web/clip.mp4").exists())
            assertFalse(File(channel, "flat/c.bin").exists())
            assertEquals(emptySet<String>(), names("m3") + names("m2"))
            assertArrayEquals(binary, File(channel, "tree/a.bin").readBytes())
            assertEquals(setOf("a.bin", "b.txt"), names("m1"))
        } finally {
            sync?.stop()
            RxJavaPlugins.setIoSchedulerHandler(null)
            ftp.stop()
            http.shutdown()
        }
    }
}
