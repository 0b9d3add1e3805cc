/*
 * Runs the host-facing calls of LibraryFactory through TestHost instances whose server address is
 * a local MockWebServer. Each test registers canned answers by method and path, triggers a factory
 * call, then takes the recorded requests in arrival order with next() to check paths, headers and
 * bodies. Further checks read what the calls left behind: files in the host's root, rows through
 * the host's query helper, and events on the host's queue. The companion builds the ads and
 * campaigns that the table-clearing test stores.
 */
package cloud.dorvitia.library

import cloud.dorvitia.api.controller.v1.data.ApplicationsInfo
import cloud.dorvitia.api.server.v1_2.data.AuthPinBody
import cloud.dorvitia.api.server.v1_2.data.DisplayAccessDetailData
import cloud.dorvitia.api.server.v1_2.data.Frame
import cloud.dorvitia.api.server.v1_2.data.Position
import cloud.dorvitia.api.server.v1_2.data.ReferenceData
import cloud.dorvitia.commonapi.DownloadFile
import cloud.dorvitia.commonapi.Event
import cloud.dorvitia.commonapi.RestartPlayerByTime
import cloud.dorvitia.commonapi.RestartServices
import cloud.dorvitia.commonapi.StopAllServices
import cloud.dorvitia.library.api.data.AdvertisementsNew
import cloud.dorvitia.library.api.data.GeoSettings
import cloud.dorvitia.library.model.FrameDTO
import com.google.gson.JsonParser
import java.io.File
import java.nio.ByteBuffer
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The host-facing ILibraryFactory jobs, through the real LibraryFactory against a MockWebServer backend. */
class LibraryFactoryTest {
    private val server = MockWebServer()
    /**
     * Written by the test thread while MockWebServer's dispatcher reads it on its own threads,
     * hence a concurrent map. Keys look like "GET /api/v1.5/displays/pin".
     */
    private val routes = ConcurrentHashMap<String, MockResponse>()

    @BeforeEach
    fun start() {
        server.setDispatcher(object : Dispatcher() {
            // encodedPath leaves out the query string, so "config?lastUpdated=1000" still matches
            // the route stored for "config". Any request without a route gets 404.
            override fun dispatch(request: RecordedRequest): MockResponse =
                routes["${request.method} ${request.requestUrl.encodedPath()}"] ?: MockResponse().setResponseCode(404)
        })
        server.start()
    }

    @AfterEach
    fun stop() = server.shutdown()

    /**
     * Without a root, TestHost uses its own directory. Passing an earlier host's root starts a new
     * host over the same files and database.
     */
    private fun host(paired: Boolean = true, root: File? = null) =
        if (root == null) TestHost(server.url("/").toString(), paired = paired)
        else TestHost(server.url("/").toString(), root = root, paired = paired)

    /**
     * A later call for the same method and path replaces the earlier answer. The code defaults to
     * 200 with an empty body.
     */
    private fun answer(method: String, path: String, code: Int = 200, body: String = "") {
        routes["$method /api/v1.5/displays/$path"] = MockResponse().setResponseCode(code).setBody(body)
    }

    /**
     * Requests come back in the order they arrived, so a test must take every request it causes,
     * even ones it does not inspect, or later checks read the wrong one. After 10 s with no
     * request the test fails.
     */
    private fun next(): RecordedRequest = server.takeRequest(10, TimeUnit.SECONDS) ?: throw AssertionError("no request")

    /** `.dbVersion` holds the version as a 4-byte big-endian int. */
    private fun version(file: File) = ByteBuffer.wrap(file.readBytes()).int

    /**
     * Writes the same 4-byte big-endian form the reader above expects; for example, 34 becomes the
     * bytes 0, 0, 0, 34.
     */
    private fun version(file: File, value: Int) = file.writeBytes(ByteBuffer.allocate(4).putInt(value).array())

    /**
     * The fixed values match frame 11 in configJson, so the parsed config frames compare equal to
     * listOf(frame(11)).
     */
    private fun frame(id: Long) = Frame(id, 0, 0, 1, 1920, 1080, emptyList(), null, null, null, "", null)

    /**
     * With restartTime 3600, the config test expects a RestartPlayerByTime at 01:00 local time
     * within the next day.
     */
    private fun configJson(ownerId: Long, lastUpdated: Long) = """{"id":5,"screenName":"Lobby","type":"STATIC",
        "windowSize":{"width":1920,"height":1080},"frames":[{"id":11,"x":0,"y":0,"z":1,"w":1920,"h":1080,"mediaPlan":[],"province":""}],
        "lastUpdated":$lastUpdated,"ownerId":$ownerId,"restart":true,"restartTime":3600,"isTest":false,
        "playerSettings":{"field1":"","filesKeepAlive":2,"brightness":[]}}"""

    @Test
    fun `init creates the schema, writes dbVersion and a later start keeps or upgrades the data`() {
        val first = host()
        val dbVersion = File(first.root, ".dbVersion")
        assertEquals(35, version(dbVersion))
        first.factory.saveFramesList(mutableListOf(frame(11)))

        // A second host on the same root finds the frame the first one saved, so startup keeps
        // existing data.
        val second = host(root = first.root)
        assertEquals(listOf(frame(11)), second.factory.getFrames())

        // A stored version below the current one runs the upgrade steps on the kept data.
        first.update("UPDATE app_config SET value = ? WHERE key = ?", "34", "dbVersion")
        version(dbVersion, 34)
        val third = host(root = first.root)
        assertEquals(35, version(dbVersion))
        assertEquals(listOf(frame(11)), third.factory.getFrames())
        // Read through the first host's connection, which sees the row that the third host's
        // upgrade wrote.
        assertEquals(listOf(listOf("35")), first.query("SELECT value FROM app_config WHERE key = ?", "dbVersion"))
    }

    @Test
    fun `pairing asks for a pin, stores it beside the settings file and trades it for a token`() {
        val host = host(paired = false)
        answer("GET", "pin", body = """{"pin":"4711"}""")
        // getPin yields the raw response, so a non-200 code comes back as a value, not an error.
        assertEquals("4711", host.factory.getPin().blockingFirst().body()?.pin)
        assertEquals("4711", File(host.root, "authPin.txt").readText())
        val pinRequest = next()
        assertEquals("GET", pinRequest.method)
        // An unpaired host has no token, so the pin request goes out without Authorization.
        assertNull(pinRequest.getHeader("Authorization"))

        // Only a 200 answer writes the pin file.
        answer("GET", "pin", code = 500)
        assertEquals(500, host.factory.getPin().blockingFirst().code())
        assertEquals("4711", File(host.root, "authPin.txt").readText())
        // Takes the failed pin request off the queue so that the following next() returns the
        // token call.
        next()

        answer("POST", "token", body = """{"display":9,"playerToken":"tok","ownerId":3}""")
        assertEquals(DisplayAccessDetailData(9, "tok", 3), host.factory.getToken(AuthPinBody("4711")).blockingFirst().body())
        // Compared as parsed JSON, so key order and spacing in the sent body do not matter.
        assertEquals(JsonParser.parseString("""{"pin":"4711"}"""), JsonParser.parseString(next().body.readUtf8()))

        answer("POST", "auth", code = 401)
        assertEquals(401, host.factory.authToken("4711").blockingFirst().code())
        val auth = next()
        assertEquals("/api/v1.5/displays/auth", auth.path)
        assertEquals(JsonParser.parseString("""{"display":0,"pin":"4711"}"""), JsonParser.parseString(auth.body.readUtf8()))
    }

    @Test
    fun `app info is written once, read back, reset and deleted, and the token reaches the server after initRetrofit`() {
        val host = host(paired = false)
        val factory = host.factory
        val appInfo = File(host.root, "applicationsInfo.json")
        assertNull(factory.getRegion())
        assertNull(factory.applicationInfo())
        // dropLast(1) strips the trailing slash of the MockWebServer URL, which serverAddress does
        // not include.
        assertEquals(server.url("/").toString().dropLast(1), factory.serverAddress())

        val info = ApplicationsInfo(7, "player-token", host.region, 3)
        factory.saveApplicationInfo(info)
        assertTrue(appInfo.exists())
        assertEquals(info, factory.applicationInfo())
        assertEquals(host.region, factory.getRegion())

        // The file is written once; applicationInfoToNull drops only the copy in memory.
        factory.saveApplicationInfo(ApplicationsInfo(8, "other", host.region, 4))
        factory.applicationInfoToNull()
        // applicationInfo() still returns the first info, id 7 with token player-token, not the
        // second one with id 8.
        assertEquals(info, factory.applicationInfo())

        answer("GET", "pin", body = """{"pin":"1"}""")
        factory.getPin().blockingFirst()
        // Saving the info alone adds no header. Only after initRetrofit does a request carry the
        // saved token.
        assertNull(next().getHeader("Authorization"))
        factory.initRetrofit(host.region)
        factory.getPin().blockingFirst()
        assertEquals("Bearer player-token", next().getHeader("Authorization"))

        factory.clearAppInfoFile()
        assertFalse(appInfo.exists())
        assertNull(factory.applicationInfo())
    }

    @Test
    fun `defaultConfiguration stores the config, reacts to an owner change and resets on 401`() {
        val host = host()
        val factory = host.factory
        answer("GET", "config", body = configJson(ownerId = 3, lastUpdated = 1000))
        // defaultConfiguration yields the response code, the parsed config and its frames,
        // destructured here.
        val (code, config, frames) = factory.defaultConfiguration().blockingFirst()
        assertEquals(200, code)
        assertEquals("Lobby", config?.screenName)
        assertEquals(listOf(frame(11)), frames)
        assertEquals(config, factory.config())
        val request = next()
        // The first fetch sends lastUpdated=0. The second fetch below sends 1000, the lastUpdated
        // of the stored config.
        assertEquals("/api/v1.5/displays/config?lastUpdated=0", request.path)
        assertEquals("Bearer player-token", request.getHeader("Authorization"))
        val restart = host.await<RestartPlayerByTime>()
        assertTrue(restart.restart)
        val at = Instant.ofEpochMilli(restart.time!!)
        assertEquals(LocalTime.of(1, 0), at.atZone(ZoneId.systemDefault()).toLocalTime())
        // The restart is the next 01:00, so it lies after now and less than 86 400 s ahead.
        assertTrue(at.isAfter(Instant.now()) && at.isBefore(Instant.now().plusSeconds(86_400)))

        // Another owner: the state is rebuilt for it and the host restarts the services.
        answer("GET", "config", body = configJson(ownerId = 4, lastUpdated = 2000))
        assertEquals(200, factory.defaultConfiguration().blockingFirst().first)
        assertEquals("/api/v1.5/displays/config?lastUpdated=1000", next().path)
        host.await<RestartServices>()
        // Only the last field of the saved info follows the new ownerId, from 3 to 4; id, token
        // and region are kept.
        assertEquals(ApplicationsInfo(7, "player-token", host.region, 4), factory.applicationInfo())
        assertEquals(2000L, factory.config().lastUpdated)

        answer("GET", "config", code = 401)
        // On a 401 there is no config and a StopAllServices event is sent. Pairing and stored
        // state are dropped, so the config's lastUpdated falls back to 0.
        val (code401, config401, _) = factory.defaultConfiguration().blockingFirst()
        assertEquals(401, code401)
        assertNull(config401)
        host.await<StopAllServices>()
        assertFalse(File(host.root, "applicationsInfo.json").exists())
        assertNull(factory.applicationInfo())
        assertEquals(emptyList<Frame>(), factory.getFrames())
        assertEquals(0L, factory.config().lastUpdated)
    }

    @Test
    fun `saveFramesList replaces the stored frames, an empty list keeps them`() {
        val factory = host().factory
        factory.saveFramesList(mutableListOf(frame(11), frame(12).copy(x = 5, w = 800)))
        assertEquals(listOf(frame(11), frame(12).copy(x = 5, w = 800)), factory.getFrames())
        // A second non-empty save drops frames 11 and 12 instead of merging them with 13.
        factory.saveFramesList(mutableListOf(frame(13)))
        assertEquals(listOf(frame(13)), factory.getFrames())
        factory.saveFramesList(mutableListOf())
        assertEquals(listOf(frame(13)), factory.getFrames())
    }

    /**
     * Sent after the downloads so the reader below knows where the events raised by this test end.
     */
    private object Marker : Event

    @Test
    fun `clearAllTables wipes tables and geo zones, clearDownloadList lets queued media be requested again`() {
        val host = host()
        val factory = host.factory
        factory.saveFramesList(mutableListOf(frame(11)))
        // Stores one campaign holding ad 101 on frame 11, with its video at a URL and a geo zone
        // around Berlin.
        factory.dataSyncManager.saveAdvertisements(AdvertisementsNew(0, 1, listOf(campaign(
            ad(101, "http://media/a.mp4", listOf(GeoSettings(berlin, 1)))))), 0, emptyList())

        // Queued media is not requested twice until the download list is cleared.
        factory.displayController.startMediaDownloads()
        // The second call asks for nothing new because the media is already queued.
        // clearDownloadList lets the third call ask again, giving two DownloadFile events in all.
        factory.displayController.startMediaDownloads()
        factory.clearDownloadList()
        factory.displayController.startMediaDownloads()
        host.bus.sendEvent(Marker)
        // Polls up to 10 s for each event and stops at Marker, or when a poll times out and
        // returns null, which ends generateSequence.
        val downloads = generateSequence { host.events.poll(10, TimeUnit.SECONDS) }.takeWhile { it != Marker }
            .filterIsInstance<DownloadFile>().toList()
        assertEquals(2, downloads.size)
        assertEquals(DownloadFile("http://media/a.mp4", "video", 101, 11), downloads[0])

        val geo = GeoSettingsRepository(host.db.spatialDbConnection)
        assertEquals(1L, factory.displayController.getAdvertisementsCount())
        // The point 52.5, 13.4 lies inside the Berlin square, so the geo lookup finds ad 101.
        assertEquals(setOf(101L), geo.getAdvertisementIds(Position(52.5, 13.4)))
        // An old version is written so the check below shows that clearAllTables writes the
        // current one back.
        version(File(host.root, ".dbVersion"), 12)
        factory.clearAllTables()
        assertEquals(emptyList<Frame>(), factory.getFrames())
        assertEquals(0L, factory.displayController.getAdvertisementsCount())
        assertEquals(emptySet<Long>(), geo.getAdvertisementIds(Position(52.5, 13.4)))
        assertEquals(35, version(File(host.root, ".dbVersion")))
    }

    @Test
    fun `device info and screenshots are posted, a missing screenshot sends error`() {
        val host = host()
        val factory = host.factory
        assertEquals("8.2.0", factory.getLibraryVersion())
        answer("POST", "device-info")
        answer("POST", "screenshot")

        val before = System.currentTimeMillis()
        factory.sendReferenceData(ReferenceData())
        val info = next()
        assertEquals("/api/v1.5/displays/device-info", info.path)
        assertEquals("Bearer player-token", info.getHeader("Authorization"))
        val body = JsonParser.parseString(info.body.readUtf8()).asJsonObject
        assertEquals("8.2.0", body["libraryVersion"].asString)
        assertTrue(body["time"].asLong >= before)

        val shot = File(host.root, "shot.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        factory.sendScreenshot(shot)
        val upload = next()
        assertEquals("/api/v1.5/displays/screenshot", upload.path)
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data"))
        val multipart = upload.body.readByteArray()
        val text = String(multipart, Charsets.ISO_8859_1)
        assertTrue(text.contains("Content-Disposition: form-data; name=\"file\"; filename=\"shot.jpg\""), text)
        assertTrue(text.contains("Content-Type: image/jpeg\r\nContent-Length: 4\r\n\r\n\u0001\u0002\u0003\u0004\r\n"), text)
        assertFalse(shot.exists())

        // With no file, the same part named "file" carries the text error, with no filename.
        factory.sendScreenshot(null)
        val error = next().body.readUtf8()
        assertTrue(error.contains("Content-Disposition: form-data; name=\"file\"\r\n"), error)
        assertTrue(error.contains("Content-Type: text/plain; charset=utf-8\r\nContent-Length: 5\r\n\r\nerror\r\n"), error)
    }

    companion object {
        /** A closed square around Berlin, as "lat lon" vertices. */
        val berlin = listOf(Position(52.0, 13.0), Position(52.0, 14.0), Position(53.0, 14.0), Position(53.0, 13.0), Position(52.0, 13.0))

        /**
         * The ad's single FrameDTO puts the media on frameId, 11 by default to match frame(11).
         * The media string is also parsed as a URI, so it must be a valid one.
         */
        fun ad(id: Long, media: String, geo: List<GeoSettings>? = null, time: List<cloud.dorvitia.library.api.data.TimeSettings>? = null, frameId: Long = 11) =
            cloud.dorvitia.library.api.data.Advertisement(id, "ad$id", time, geo, listOf(FrameDTO(frameId, null, media, null, null)),
                java.net.URI(media), "video", true, 10, 0, 1, null, emptyList(), null, null)

        /**
         * Runs from 0 to Long.MAX_VALUE by default, so the campaign's dates cover any current
         * time.
         */
        fun campaign(vararg ads: cloud.dorvitia.library.api.data.Advertisement, id: Long = 1, start: Long = 0, end: Long = Long.MAX_VALUE) =
            cloud.dorvitia.library.api.data.Campaign(id, "c$id", start, end, false, false, false, "uniform", ads.toList(), null, null, null)
    }
}
