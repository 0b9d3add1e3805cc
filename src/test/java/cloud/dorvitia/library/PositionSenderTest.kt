/*
 * Runs PositionSender over the real display controller against a MockWebServer that records every
 * position POSTed to /api/v1.5/displays/position. The computation scheduler is swapped for a
 * TestScheduler, so tick() advances the virtual clock by 5 s and waits up to 1 s for a post, a
 * null meaning nothing was sent. The steps run in sequence: no position, a first fix, moves below
 * and above 10 m, a failed send and its retry, then a switch to a STATIC display.
 */
package cloud.dorvitia.library

import cloud.dorvitia.api.server.v1_2.data.Position
import cloud.dorvitia.commonapi.IPositionProvider
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

/**
 * Job 14: PositionSender as RecordService builds it, over the real DisplayManager and backend
 * client; its 5 s ticks run on a test clock.
 */
class PositionSenderTest {

    @Test
    fun `a mobile display posts its position when it moved more than 10 m`() {
        val posted = LinkedBlockingQueue<Position>()
        // Read by the dispatcher on every request, so the test can make the next send fail by
        // changing it between ticks.
        var status = 200
        val backend = MockWebServer()
        backend.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Other paths get 404 and are not added to posted.
                if (request.path != "/api/v1.5/displays/position") return MockResponse().setResponseCode(404)
                posted.add(LocalSeed.gson.fromJson(request.body.readUtf8(), Position::class.java))
                return MockResponse().setResponseCode(status)
            }
        }
        backend.start()
        val clock = TestScheduler()
        var sender: PositionSender? = null
        try {
            val host = TestHost(backend.url("/").toString())
            host.factory.dataSyncManager.saveDisplayConfig(LocalSeed.config(type = "MOBILE"))
            var current: Position? = null
            val provider = object : IPositionProvider {
                override fun getPosition(): Position? = current
            }
            // Installed before the sender is created and started, so its 5 s ticks use the virtual
            // clock.
            RxJavaPlugins.setComputationSchedulerHandler { clock }
            sender = PositionSender(provider, host.factory.displayController, LoggerFactory.getLogger(javaClass)).also { it.start() }
            fun tick(): Position? {
                clock.advanceTimeBy(5, TimeUnit.SECONDS)
                // Gives the post 1 s of real time, since the request travels over HTTP on other
                // threads.
                return posted.poll(1, TimeUnit.SECONDS)
            }

            assertNull(tick(), "no position known yet")
            current = Position(52.52, 13.405)
            assertEquals(current, tick(), "first position")
            // 0.00008 degrees of latitude is about 8.9 m.
            current = Position(52.52008, 13.405)
            assertNull(tick(), "moved 8.9 m")
            current = Position(52.52015, 13.405)
            assertEquals(current, tick(), "moved about 16.7 m")

            // A failed send leaves the last position as it was, so the same position goes again.
            status = 500
            current = Position(52.5205, 13.405)
            assertEquals(current, tick())
            status = 200
            assertEquals(current, tick(), "retried after the failure")
            assertNull(tick(), "sent once it succeeded")

            host.factory.dataSyncManager.saveDisplayConfig(LocalSeed.config(type = "STATIC", lastUpdated = 2))
            current = Position(52.53, 13.405)
            // Once the stored display is STATIC, even a move of about 1 km is not posted.
            assertNull(tick(), "static display")
        } finally {
            sender?.stop()
            // Resets the scheduler handler so later tests get the real computation scheduler.
            RxJavaPlugins.setComputationSchedulerHandler(null)
            backend.shutdown()
        }
    }
}
