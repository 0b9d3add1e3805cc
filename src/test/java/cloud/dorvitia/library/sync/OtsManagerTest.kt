/*
 * Drives the OtsManager of the graph's RecordService against one MockWebServer that plays the
 * sensors, the login endpoints and the backend. Every request is recorded in requests, so order
 * and headers can be checked afterwards. Config files are written beside the player folder before
 * the manager is obtained. fetchMacs then polls per frame, and eventually waits for getMetricData
 * to return results. The tests cover migration of the old single config to
 * otsServiceConfigV2.json, metrics sent with the recommendation request, each auth type with token
 * storage and refresh, and a failing login that is tried only once.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.library.LibraryFactory
import cloud.dorvitia.library.LocalSeed
import cloud.dorvitia.library.RecordService
import cloud.dorvitia.library.TestHost
import cloud.dorvitia.library.eventually
import host.ExamplePosition
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Credentials
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Job 17: the OtsManager of the graph (as RecordService gets it) polls a sensor (MockWebServer, which
 * also plays the backend) and serves its metrics to the recommendation request.
 */
class OtsManagerTest {
    private val server = MockWebServer()
    /**
     * CopyOnWriteArrayList because the dispatcher appends on the server thread while the test
     * thread reads and filters.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()

    @AfterEach
    fun stop() = server.shutdown()

    private fun start(answer: (RecordedRequest) -> MockResponse): String {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return answer(request)
            }
        })
        server.start()
        return server.url("/").toString()
    }

    /**
     * otsManager is read only after the component has injected the RecordService.
     */
    private fun otsManager(host: TestHost): OtsManager =
        (host.factory.getRecordService(ExamplePosition(null)) as RecordService)
            .also { LibraryFactory.component().inject(it) }.otsManager

    /** The folder the library keeps its OTS config files in: beside the player folder. */
    private fun configDir() = File(LibraryFactory.csPlayerFolder).parentFile

    @Test
    fun `the older config is migrated, the sensor's MAC list is parsed and goes with the recommendation request`() {
        val url = start {
            when (it.path) {
                "/sensor" -> MockResponse().setBody("""{"count":5,"devices":[{"mac":"aa:01","rssi":"-60"},{"mac":"aa:02","rssi":"-70"}]}""")
                else -> MockResponse().setResponseCode(500)
            }
        }
        val host = TestHost(url)
        host.factory.dataSyncManager.saveDisplayConfig(LocalSeed.config())
        val old = File(configDir(), "otsConfig.json")
        // Old format: a single config with no frame key; later checks expect it to be applied to
        // frame 7.
        old.writeText("""{"url":"${url}sensor","period":60000,"template":{"countKey":"count","signalKey":"rssi","addressKey":"mac"}}""")
        val ots = otsManager(host)
        // Nothing is loaded before the first fetch; the checks after fetchMacs(7) show that
        // loading and migration have run by then.
        assertNull(ots.loadedConfigs)

        ots.fetchMacs(7)
        // Polling runs off the test thread, so eventually retries for up to 10 s until frame 7 has
        // metrics.
        eventually(10, "metrics of frame 7") { ots.getMetricData(7) != null }
        val metrics = ots.getMetricData(7)!!
        assertEquals(5, metrics.count)
        // countKey yields 5, and addressKey and signalKey pick mac and rssi out of each device
        // object in order.
        assertEquals(listOf("aa:01" to "-60", "aa:02" to "-70"), metrics.macAddresses.map { it.address to it.signal })
        assertFalse(old.exists())
        // The migrated file keeps the old template under the new file name.
        assertTrue(File(configDir(), "otsServiceConfigV2.json").readText().contains("\"addressKey\": \"mac\""))
        assertEquals("${url}sensor", ots.loadedConfigs!![7L]!!.url)

        // blockingFirst waits for the recommendation call, so the show request has been recorded
        // before it is searched for.
        host.factory.displayController.getRecommendations(7, 5000, 1, 42, null, false).blockingFirst()
        val show = requests.first { it.path == "/api/v1.5/displays/recommendation-system/show" }.body.readUtf8()
        // The sensor count is sent as ots, and each device carries classType unknown along with
        // its signal and address.
        assertTrue(show.contains("\"mediametria\":{\"ots\":5,\"macAddresses\":[{\"classType\":\"unknown\",\"signal\":\"-60\",\"address\":\"aa:01\""), show)
    }

    @Test
    fun `each auth mode reaches a sensor that demands it, user-password tokens are fetched, stored and refreshed`() {
        // Counts successful JSON logins; the first issues tok1, the second tok2.
        val logins = AtomicInteger()
        // The bearer token the user sensor accepts right now; switching it to tok2 later forces a
        // refresh.
        val accepted = AtomicReference("tok1")
        val url = start {
            // Each sensor path checks only the header its auth type should send; both login paths
            // return early with a token body, or with an empty object when the credentials don't
            // match.
            val ok = when (it.path) {
                "/sensor/none" -> true
                "/sensor/basic" -> it.getHeader("Authorization") == Credentials.basic("admin", "secret")
                "/sensor/header" -> it.getHeader("X-Api-Key") == "k1"
                "/sensor/user" -> it.getHeader("Authorization") == "Bearer ${accepted.get()}"
                "/sensor/form" -> it.getHeader("X-Token") == "ftok"
                "/login" -> return@start MockResponse().setBody(
                    if (it.body.readUtf8().let { b -> "\"user\":\"admin\"" in b && "\"password\":\"secret\"" in b })
                        """{"data":{"access_token":"tok${logins.incrementAndGet()}"}}""" else "{}")
                "/login-form" -> return@start MockResponse().setBody(
                    if (it.getHeader("Content-Type")!!.startsWith("application/x-www-form-urlencoded") &&
                        it.body.readUtf8().split('&').toSet() == setOf("user=admin", "password=secret")) """{"token":"ftok"}""" else "{}")
                else -> false
            }
            // Echoes the request path as the MAC, so each frame's result shows which sensor it
            // reached.
            if (ok) MockResponse().setBody("""{"devices":[{"mac":"${it.path}","rssi":"-1"}]}""") else MockResponse().setResponseCode(401)
        }
        val host = TestHost(url)
        // Passing signalKey as null gives the invalid template used for frame 6, which must never
        // be polled.
        fun config(path: String, auth: String, signalKey: String? = "\"rssi\"") =
            """{"period":60000,"url":"${url}sensor/$path","template":{"signalKey":$signalKey,"addressKey":"mac"},"authConfig":$auth}"""
        // JSON login: the token is read from access_token and sent as Bearer in Authorization.
        val login = """"url":"${url}login","body":{"user":"admin","password":"secret"},"tokenKey":"access_token","headerKey":"Authorization","isBearer":true,"requestType":"TEXT_JSON""""
        // Form login: the token is read from token and sent as is in X-Token.
        val form = """"url":"${url}login-form","body":{"user":"admin","password":"secret"},"tokenKey":"token","headerKey":"X-Token","isBearer":false,"requestType":"FORM_URL_ENCODED""""
        File(configDir(), "otsServiceConfigV2.json").writeText("""{
            "1":${config("none", """{"type":"NONE"}""")},
            "2":${config("basic", """{"type":"BASIC","basicAuthData":{"user":"admin","password":"secret"}}""")},
            "3":${config("header", """{"type":"HEADER_TOKEN","headerAuthData":{"key":"X-Api-Key","value":"k1"}}""")},
            "4":${config("user", """{"type":"USER_PASSWORD","userPasswordAuthData":{$login}}""")},
            "5":${config("form", """{"type":"USER_PASSWORD","userPasswordAuthData":{$form}}""")},
            "6":${config("invalid", """{"type":"NONE"}""", signalKey = "null")}}""")
        val ots = otsManager(host)

        (1L..6L).forEach { ots.fetchMacs(it) }
        // Frame 6 is left out because it is expected never to produce metrics.
        eventually(10, "metrics of frames 1-5") { (1L..5L).all { ots.getMetricData(it) != null } }
        assertEquals(listOf("/sensor/none", "/sensor/basic", "/sensor/header", "/sensor/user", "/sensor/form"),
            (1L..5L).map { ots.getMetricData(it)!!.macAddresses.single().address })
        // The stored token starts as "none"; the sensor's 401 makes the library log in and retry.
        assertEquals("Bearer none", requests.first { it.path == "/sensor/user" }.getHeader("Authorization"))
        // Tokens are stored per frame, so frames 4 and 5 each keep their own.
        assertEquals("tok1", host.factory.dataSyncManager.getUserAuthToken(4))
        assertEquals("ftok", host.factory.dataSyncManager.getUserAuthToken(5))
        assertTrue(requests.none { it.path == "/sensor/invalid" })
        assertNull(ots.getMetricData(6))

        // The sensor drops tok1: the next poll sends it, gets 401, logs in again and stores tok2.
        accepted.set("tok2")
        // This poll sends tok1, gets a 401, logs in for tok2 and retries.
        ots.fetchMacs(4)
        eventually(10, "token refreshed") { host.factory.dataSyncManager.getUserAuthToken(4) == "tok2" }
        eventually(10, "sensor polled with the new token") {
            requests.last { it.path == "/sensor/user" }.getHeader("Authorization") == "Bearer tok2"
        }
        // Full history: none rejected, tok1 accepted on the retry, tok1 rejected on the next poll,
        // then tok2 accepted.
        assertEquals(listOf("Bearer none", "Bearer tok1", "Bearer tok1", "Bearer tok2"),
            requests.filter { it.path == "/sensor/user" }.map { it.getHeader("Authorization") })
    }

    @Test
    fun `a login that answers 401 itself ends the token refresh after one login`() {
        // Every path, the login included, answers 401.
        val url = start { MockResponse().setResponseCode(401) }
        val host = TestHost(url)
        File(configDir(), "otsServiceConfigV2.json").writeText("""{"4":{"period":60000,"url":"${url}sensor",
            "template":{"signalKey":"rssi","addressKey":"mac"},"authConfig":{"type":"USER_PASSWORD","userPasswordAuthData":
            {"url":"${url}login","body":{"user":"admin","password":"wrong"},"tokenKey":"access_token","headerKey":"Authorization",
            "isBearer":true,"requestType":"TEXT_JSON"}}}}""")
        otsManager(host).fetchMacs(4)
        // Waits for the first login, then gives any retry loop 2 s before counting.
        eventually(10, "login tried") { requests.any { it.path == "/login" } }
        Thread.sleep(2000)
        // Exactly one login: a 401 from the login itself must not start another login.
        assertEquals(1, requests.count { it.path == "/login" })
    }
}
