package cloud.dorvitia.library

import cloud.dorvitia.api.controller.v1.data.ApplicationsInfo
import cloud.dorvitia.api.controller.v1.data.ServerRegion
import cloud.dorvitia.commonapi.Event
import cloud.dorvitia.commonapi.ICustomService
import cloud.dorvitia.commonapi.QtPlayerEvent
import cloud.dorvitia.commonapi.constants.DeviceType
import host.ExampleBus
import host.ExampleClientData
import host.ExampleDb
import host.ExamplePosition
import host.ExampleUsb
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Plays the host player in tests with the example host's objects: a temp root folder, a SQLite and a
 * SpatiaLite DB in it, a bus that records every event, and the backend at [backendUrl] (ends with `/`).
 */
class TestHost(
    backendUrl: String,
    val root: File = Files.createTempDirectory("host").toFile(),
    deviceType: DeviceType = DeviceType.JAVA,
    stick: File? = null,
    paired: Boolean = true
) {
    val bus = ExampleBus()
    val events = LinkedBlockingQueue<Event>()
    val factory = LibraryFactory()
    val db = ExampleDb(root)
    val region = ServerRegion("local", backendUrl, backendUrl)

    init {
        bus.host = { events.add(it) }
        factory.initLibraryDagger(ExampleClientData(root, backendUrl, deviceType), db, bus, ExampleUsb(stick))
        factory.initRetrofit(region)
        if (paired) {
            factory.saveApplicationInfo(ApplicationsInfo(7, "player-token", region, 3))
            factory.initRetrofit(region)
        }
    }

    /** The next event of type [T] that matches, waiting up to [seconds]; other events are dropped. */
    inline fun <reified T : Event> await(seconds: Long = 10, match: (T) -> Boolean = { true }): T {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            val left = end - System.nanoTime()
            val event = events.poll(maxOf(left, 0), TimeUnit.NANOSECONDS)
                ?: throw AssertionError("no ${T::class.simpleName} within $seconds s")
            if (event is T && match(event)) return event
        }
    }

    /** Starts the download, sync and record services as the example host does (into [services]), then the players. */
    fun startPlayback(services: MutableList<ICustomService>) {
        val download = factory.getDownloadService()
        bus.downloadService = download
        services += download.also { it.onCreate() }
        services += factory.getSyncService().also { it.onCreate() }
        services += factory.getRecordService(ExamplePosition(null)).also { it.onCreate() }
        bus.sendEvent(QtPlayerEvent("start"))
    }
}
