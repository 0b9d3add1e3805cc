/*
 * Runs checkLibraryUpdate against a MockWebServer that serves a versions list and one library
 * file, then checks which requests follow and what lands in the host folder. The dispatcher reads
 * the versions field on the server thread, so answer() can change the reply between checks without
 * restarting the server. The first test expects a download to libraryNew.jar with no leftover
 * .download file, plus an UpdatedLibrary event. The second expects only the versions request and
 * no event.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.commonapi.UpdatedLibrary
import cloud.dorvitia.library.TestHost
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/**
 * Job 8, library self-update: `checkLibraryUpdate()` of the graph's DisplayController (SyncService calls
 * it every 30 min) against an updater on MockWebServer. The library itself is version 8.2.0; the
 * example host's common-API version is 8.0.0.
 */
class LibraryUpdateTest {
    private val server = MockWebServer()
    /**
     * Volatile because dispatch reads it on the server's thread while the test thread writes it.
     */
    @Volatile
    private var versions = ""

    private fun start(): String {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/applications/versions" -> MockResponse().setBody(versions)
                "/files/lib.jar" -> MockResponse().setBody("new library")
                else -> MockResponse().setResponseCode(404)
            }
        })
        server.start()
        return server.url("/").toString()
    }

    private fun answer(apiVersion: String, version: String) {
        // The reply is keyed by common-API version; only the java URL is served, and the android
        // URL gets a 404.
        versions = """{"libraryNew":{"$apiVersion":{"version":"$version","android":"${server.url("/files/android.jar")}",
            "java":"${server.url("/files/lib.jar")}"}}}"""
    }

    @AfterEach
    fun stop() = server.shutdown()

    @Test
    fun `a newer version for this common API is downloaded to libraryNew jar and UpdatedLibrary is sent`() {
        val host = TestHost(start())
        // 8.10.0 is newer than 8.2.0 (compared by number, not as text).
        answer("8.0.0", "8.10.0")
        host.factory.displayController.checkLibraryUpdate()
        host.await<UpdatedLibrary>(10)
        assertEquals("new library", File(host.root, "libraryNew.jar").readText())
        assertFalse(File(host.root, "libraryNew.download").exists())
        // takeRequest returns requests in arrival order: first the versions list, then the java
        // file rather than the android one.
        assertEquals(listOf("/applications/versions", "/files/lib.jar"), List(2) { server.takeRequest().path })
    }

    @Test
    fun `the same version, or a newer one for another common API, downloads nothing`() {
        val host = TestHost(start())
        for ((api, version) in listOf("8.0.0" to "8.2.0", "9.0.0" to "9.0.0")) {
            answer(api, version)
            host.factory.displayController.checkLibraryUpdate()
            // Each round waits up to 10 s for the versions request, then sees no further request
            // within 1 s, meaning no download started.
            assertEquals("/applications/versions", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
            assertNull(server.takeRequest(1, TimeUnit.SECONDS), "$api $version")
        }
        assertFalse(host.events.any { it == UpdatedLibrary }, host.events.toString())
        assertFalse(File(host.root, "libraryNew.jar").exists())
    }
}
