package cloud.dorvitia.library

import cloud.dorvitia.commonapi.ChangeAdvertisement
import cloud.dorvitia.commonapi.WebResponseData
import cloud.dorvitia.commonapi.constants.DeviceType
import com.google.gson.JsonElement
import host.ExamplePosition
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * Job 12: the local server on :9036 that RecordService starts, with frame 7 playing (ANDROID
 * device, so the players start with the service) and ad 42 loaded on it.
 */
class LibraryServerTest {
    private val backend = MockWebServer()
    /**
     * Filled on MockWebServer's thread and polled by the test with a timeout, so a missing
     * callback fails after 10 s instead of hanging.
     */
    private val backendRequests = LinkedBlockingQueue<RecordedRequest>()
    private lateinit var host: TestHost
    private lateinit var record: RecordService
    private lateinit var adFile: File
    /**
     * The 10 s read timeout bounds how long a test waits for the local server's reply.
     */
    private val client = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
    private val json = MediaType.parse("application/json")

    @BeforeEach
    fun start() {
        // Only /done gets 200, which is where the trigger callbacks go; any other request the host
        // sends to the backend is answered 404 but still recorded.
        backend.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                backendRequests.add(request)
                return MockResponse().setResponseCode(if (request.path == "/done") 200 else 404)
            }
        }
        backend.start()
        host = TestHost(backend.url("/").toString(), deviceType = DeviceType.ANDROID)
        // Ten zero bytes are enough: the server reports this file's absolute path as filePath, and
        // played ads target that path.
        adFile = File(host.root, "ad42.jpg").apply { writeBytes(ByteArray(10)) }
        // Listing 42 in the ids marks "42_7" as loaded, so ad 42 counts as ready on frame 7.
        LocalSeed.seed(host, LocalSeed.config(), LocalSeed.adsJson(LocalSeed.ad(42, "ad42.jpg")), listOf(42), mapOf("ad42.jpg" to adFile))
        // Cast to the concrete class so the test can call onCreate and onDestroy itself and reach
        // otsManager.
        record = host.factory.getRecordService(ExamplePosition(null)) as RecordService
        record.onCreate()
        host.await<ChangeAdvertisement> { it.frameId == 7L }
    }

    @AfterEach
    fun stop() {
        // If start failed before record was assigned, touching it would throw and skip the backend
        // shutdown.
        if (::record.isInitialized) record.onDestroy()
        backend.shutdown()
    }

    private fun call(method: String, path: String, body: String? = null): Pair<Int, JsonElement?> {
        // One connection per call: a request the server answers without reading its body (e.g.
        // /media-metering without frameId) leaves that body in a kept-alive connection.
        val builder = Request.Builder().url("http://127.0.0.1:9036$path").header("Connection", "close")
        // Every method but POST is sent as GET; a POST with no body sends an empty JSON-typed
        // body.
        if (method == "POST") builder.post(RequestBody.create(json, body ?: "")) else builder.get()
        // use closes the response, and with "Connection: close" the connection too.
        client.newCall(builder.build()).execute().use { response: Response ->
            val text = response.body()!!.string()
            // A reply that is no JSON comes back as a string, so a failing check shows it.
            return response.code() to if (text.isEmpty()) null else try {
                JsonParser.parseString(text)
            } catch (e: JsonParseException) {
                JsonPrimitive(text)
            }
        }
    }

    /**
     * Frame defaults to 7, the seeded frame; the trigger id and type travel in the JSON body.
     */
    private fun trigger(body: String, frame: Long = 7) = call("POST", "/execute-trigger/$frame", body)

    @Test
    fun `routes answer and reject as the program serves them`() {
        // Comparing the pair checks status and body in one assertion.
        assertEquals(200 to JsonParser.parseString("""{"success":false}"""), call("GET", "/ots-config"))

        val (adsCode, ads) = call("GET", "/advertisements")
        assertEquals(200, adsCode)
        // single() fails if the server lists more than one frame or item.
        val frame = ads!!.asJsonArray.single().asJsonObject
        assertEquals(7L, frame["frameId"].asLong)
        val item = frame["items"].asJsonArray.single().asJsonObject
        assertEquals(42L, item["advertisementId"].asLong)
        assertEquals(adFile.absolutePath, item["filePath"].asString)

        assertEquals(200, call("GET", "/current-playlist?frameId=7").first)
        val (unknownCode, unknown) = call("GET", "/current-playlist?frameId=99")
        assertEquals(404, unknownCode)
        assertEquals("Frame 99 not found", unknown!!.asJsonObject["reason"].asString)
        // A frameId that is not a number gives 400, while a numeric but unknown one gives 404.
        assertEquals(400, call("GET", "/current-playlist?frameId=x").first)

        val metric = """{"period":60000,"count":3,"macAddresses":[{"class":"phone","signal":-60,"mac":"aa:bb","time":1}],
            "people":[{"gender":"f","age":30,"ageSegment":"25-34","uuid":"p1"}]}"""
        assertEquals(200 to JsonParser.parseString("""{"result":"ok"}"""), call("POST", "/media-metering?frameId=7", metric))
        // Stored for the frame: what the next impressions and recommendation requests carry.
        assertEquals(3, record.otsManager.getMetricData(7)!!.count)
        // Without the frameId parameter the metric is rejected with 400.
        assertEquals(400, call("POST", "/media-metering", metric).first)

        // An unknown frame is reported as 404 even though the trigger body itself is valid.
        val (noFrame, noFrameBody) = trigger("""{"trigger":"42","type":"interrupt"}""", frame = 99)
        assertEquals(404, noFrame, "$noFrameBody")
        assertEquals("Frame 99 not found", noFrameBody!!.asJsonObject["reason"].asString)
        val (noAd, noAdBody) = trigger("""{"trigger":"4242","type":"interrupt"}""")
        assertEquals(404, noAd, "$noAdBody")
        assertEquals("Trigger 4242 not found", noAdBody!!.asJsonObject["reason"].asString)
        // Malformed JSON and a body without type are both plain 400s.
        assertEquals(400, trigger("{").first)
        assertEquals(400, trigger("""{"trigger":"42"}""").first)
        val (noTimeout, noTimeoutBody) = trigger("""{"trigger":"42","type":"queue-or-discard"}""")
        assertEquals(400, noTimeout)
        assertEquals("Field timeout not found", noTimeoutBody!!.asJsonObject["reason"].asString)

        // The current show (a 3 s black screen) outlasts a 1 ms timeout.
        val (discarded, discardBody) = trigger("""{"trigger":"42","type":"queue-or-discard","timeout":1}""")
        assertEquals(412, discarded)
        assertEquals("Timeout error", discardBody!!.asJsonObject["reason"].asString)
        // The reply carries a possible-timeout larger than the requested 1 ms.
        assertTrue(discardBody.asJsonObject["possible-timeout"].asLong > 1)
        // An unknown path gets 400, not 404.
        assertEquals(400, call("POST", "/elsewhere", "{}").first)
    }

    @Test
    fun `triggered ads play, reach the WebSocket clients and call back`() {
        val messages = LinkedBlockingQueue<JsonElement>()
        val socket = client.newWebSocket(Request.Builder().url("ws://127.0.0.1:9036/").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                messages.add(JsonParser.parseString(text))
            }
        })
        try {
            // Skips messages of other event types; fails if no message arrives within 10 s.
            fun next(eventType: String): JsonElement {
                while (true) {
                    val message = messages.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $eventType message")
                    if (message.asJsonObject["eventType"].asString == eventType) return message
                }
            }
            // The playerData event joins the factory's addresses with ", ".
            val ips = LibraryFactory.ipAddressList.joinToString(", ") { it.hostAddress }
            assertEquals(ips, next("playerData").asJsonObject["event"].asJsonObject["ipAddresses"].asString)

            // Sends one trigger with an onCompleteURL, then checks the reply, the host event, the
            // WebSocket message and the callback, in that order.
            fun plays(type: String, answer: String) {
                val done = backend.url("/done").toString()
                val (code, body) = trigger("""{"trigger":"42","type":"$type","timeout":1,"onCompleteURL":"$done"}""")
                assertEquals(200 to JsonParser.parseString(answer), code to body, type)
                val shown = host.await<ChangeAdvertisement> { it.frameId == 7L && it.target == adFile.absolutePath }
                assertTrue(shown.isTrigger, type)
                val info = next("playAdvertisement").asJsonObject["advInfo"].asJsonObject
                assertEquals(42L, info["advertisement"].asLong)
                // The uuid ties the host's ChangeAdvertisement to the WebSocket message for the
                // same show.
                assertEquals(shown.uuid, info["uuid"].asString)
                // After the 1.5 s show the trigger's callback is called.
                while (true) {
                    // Other recorded backend requests, such as the 404s, are skipped until /done
                    // arrives.
                    val request = backendRequests.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no onCompleteURL call for $type")
                    if (request.path == "/done") break
                }
            }
            // The plays run one after another, each waiting for its callback before the next
            // trigger is sent.
            plays("interrupt", """{"trigger":"42"}""")
            plays("queue", """{"trigger":"42"}""")
            // The current show has more than 1 ms left, so the ad interrupts it after the timeout.
            plays("queue-or-interrupt", """{"trigger":"42","timeout":1}""")

            // A WebResponseData on the bus reaches WebSocket clients with its name as eventType
            // and its map as event.
            host.bus.sendEvent(WebResponseData(7, "clicked", mapOf("button" to "ok"), "unknown"))
            assertEquals("ok", next("clicked").asJsonObject["event"].asJsonObject["button"].asString)
        } finally {
            // Code 1000 is a normal WebSocket closure.
            socket.close(1000, null)
        }
    }
}
