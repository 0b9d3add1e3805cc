// A stand-in host player: it loads the library, hands it the host objects, pairs, starts the four
// services and plays the host's part in the events. Nothing is rendered; what a player would show is printed.
package host

import cloud.dorvitia.api.controller.v1.data.ApplicationsInfo
import cloud.dorvitia.api.controller.v1.data.ServerRegion
import cloud.dorvitia.api.server.v1_2.data.AuthPinBody
import cloud.dorvitia.api.server.v1_2.data.Position
import cloud.dorvitia.api.server.v1_2.data.ProxyData
import cloud.dorvitia.commonapi.ChangeAdvertisement
import cloud.dorvitia.commonapi.CreateScreenshot
import cloud.dorvitia.commonapi.Event
import cloud.dorvitia.commonapi.IClientData
import cloud.dorvitia.commonapi.ICustomService
import cloud.dorvitia.commonapi.IDbConnection
import cloud.dorvitia.commonapi.IEventBus
import cloud.dorvitia.commonapi.IEventListener
import cloud.dorvitia.commonapi.IPositionProvider
import cloud.dorvitia.commonapi.ISpatiaLiteConnection
import cloud.dorvitia.commonapi.PreloadAdvertisement
import cloud.dorvitia.commonapi.Preloaded
import cloud.dorvitia.commonapi.QtPlayerEvent
import cloud.dorvitia.commonapi.StandaloneConnectData
import cloud.dorvitia.commonapi.constants.DeviceType
import cloud.dorvitia.commonapi.usb.IUSBListener
import cloud.dorvitia.commonapi.usb.IUsbManager
import cloud.dorvitia.commonapi.usb.USBStorageEvent
import cloud.dorvitia.commonapi.usb.UsbEventType
import cloud.dorvitia.commonapi.usb.UsbMetaData
import cloud.dorvitia.library.LibraryFactory
import com.j256.ormlite.jdbc.JdbcConnectionSource
import com.j256.ormlite.support.ConnectionSource
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.sql.Connection
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory
import org.sqlite.SQLiteConfig

private val log = LoggerFactory.getLogger("host.ExampleHost")

/** Folders under the root folder: the player folder, the app-info file and the DBs sit side by side. */
class ExampleClientData(root: File, backendUrl: String, override val deviceType: DeviceType) : IClientData {
    override val libraryPath = File(root, "library.jar")
    override val commonApiVersion = "8.0.0"
    override val proxyData: ProxyData? = null
    override val playerRootDirectory = File(root, "player").apply { mkdirs() }
    override val ipAddressesList: List<InetAddress> = NetworkInterface.networkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }.flatMap { it.inetAddresses().toList() }
    override val currentIpAddress: InetAddress =
        ipAddressesList.firstOrNull { it is Inet4Address } ?: InetAddress.getLoopbackAddress()
    private val adsDir = File(playerRootDirectory, "ads").apply { mkdirs() }
    private val appInfoFile = File(root, "applicationsInfo.json")
    private val standalone = StandaloneConnectData(backendUrl, backendUrl)

    override fun advertisementsDir(): String = adsDir.absolutePath
    override fun standaloneServerConnectData(): StandaloneConnectData = standalone
    override fun settingsFile(): String = appInfoFile.absolutePath
}

/** SpatiaLite on sqlite-jdbc: mod_spatialite (Debian libsqlite3-mod-spatialite) loaded as an extension. */
class ExampleSpatiaLite(private val file: File) : ISpatiaLiteConnection {
    private var connection: Connection? = null

    @Synchronized
    override fun openConnection() {
        if (connection?.isClosed == false) return
        val c = SQLiteConfig().apply { enableLoadExtension(true) }.createConnection("jdbc:sqlite:${file.absolutePath}")
        c.createStatement().use {
            it.execute("SELECT load_extension('mod_spatialite')")
            // Columns as GeoSettingsRepository writes them; the polygon is a SpatiaLite geometry blob.
            it.execute("CREATE TABLE IF NOT EXISTS geo_settings (id INTEGER NOT NULL, check_sum INTEGER, polygon BLOB)")
        }
        connection = c
    }

    @Synchronized
    override fun closeConnection() {
        connection?.close()
        connection = null
    }

    // The library opens the connection only when the RecordService starts, but queries it earlier.
    @Synchronized
    private fun open(): Connection {
        openConnection()
        return connection!!
    }

    override fun updateQuery(query: String): Int = open().createStatement().use { it.executeUpdate(query) }

    override fun executeQuery(query: String): List<List<String>> = open().createStatement().use { st ->
        val rs = st.executeQuery(query)
        val rows = mutableListOf<List<String>>()
        while (rs.next()) rows.add((1..rs.metaData.columnCount).map { rs.getString(it) ?: "" })
        rows
    }
}

class ExampleDb(root: File) : IDbConnection {
    override val ormDbConnection: ConnectionSource = JdbcConnectionSource("jdbc:sqlite:${File(root, "player.db").absolutePath}")
    override val spatialDbConnection: ISpatiaLiteConnection = ExampleSpatiaLite(File(root, "geo.sqlite"))
}

/**
 * Delivers events one at a time on its own thread, like a player's main loop: to the host, to the
 * subscribed listeners and to the DownloadService, which does not subscribe itself.
 */
class ExampleBus : IEventBus {
    private val listeners = CopyOnWriteArrayList<IEventListener>()
    private val delivery = Executors.newSingleThreadExecutor { Thread(it, "host-bus").apply { isDaemon = true } }
    var host: ((Event) -> Unit)? = null
    var downloadService: ICustomService? = null

    override fun sendEvent(event: Event) {
        delivery.execute {
            // Objects and plain classes have no readable toString: their class name stands for them.
            println("event ${if ('(' in event.toString()) event else event.javaClass.simpleName}")
            try {
                host?.invoke(event)
                listeners.forEach { it.onEvent(event) }
                downloadService?.onEvent(event)
            } catch (e: Exception) {
                log.error("event {} failed", event, e)
            }
        }
    }

    override fun subscribe(onEvent: IEventListener) {
        listeners.addIfAbsent(onEvent)
    }

    override fun unSubscribe(onEvent: IEventListener) {
        listeners.remove(onEvent)
    }
}

/** Stands in for the USB device manager: the stick folder, if set, is reported CONNECTED once. */
class ExampleUsb(private val stick: File?) : IUsbManager {
    private var reported = false

    override fun addListener(listener: IUSBListener) {
        if (stick == null || reported) return
        reported = true
        val event = USBStorageEvent(UsbEventType.CONNECTED, UsbMetaData(stick.absoluteFile, stick.canRead(), stick.name))
        println("USB stick ${stick.absolutePath} connected")
        thread(name = "host-usb") { listener.usbEvent(event) }
    }

    override fun removeListener() {}
}

/** Stands in for the GPS: the position from the settings, or unknown. */
class ExamplePosition(private val position: Position?) : IPositionProvider {
    override fun getPosition(): Position? = position
}

/** Calls [call] every 10 s until it returns non-null; a failure counts as no answer. */
private fun <T> retry(what: String, call: () -> T?): T {
    while (true) {
        try {
            call()?.let { return it }
            println("$what: no result yet, retrying in 10 s")
        } catch (e: Exception) {
            println("$what: $e, retrying in 10 s")
        }
        Thread.sleep(10_000)
    }
}

private fun pair(factory: LibraryFactory, region: ServerRegion) {
    val pin = retry("getPin") { factory.getPin().blockingFirst().body()?.pin }
    println("PIN: $pin (enter it on the backend)")
    val access = retry("getToken") {
        factory.getToken(AuthPinBody(pin)).blockingFirst().takeIf { it.isSuccessful }?.body()
    }
    factory.saveApplicationInfo(ApplicationsInfo(access.display, access.playerToken, region, access.ownerId))
    // Rebuild the backend clients so they carry the new player token.
    factory.initRetrofit(region)
    println("Paired: display ${access.display}")
}

/** A blank JPEG (the library uploads screenshots as image/jpeg). */
private fun screenshot(dir: File): File {
    val file = File(dir, "screenshot-${System.currentTimeMillis()}.jpg")
    ImageIO.write(BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB), "jpg", file)
    return file
}

fun main(args: Array<String>) {
    val settings = Properties()
    FileReader(args.getOrElse(0) { "example.properties" }).use { settings.load(it) }
    val root = File(settings.getProperty("root", "target/example-root")).absoluteFile.apply { mkdirs() }
    val backendUrl = settings.getProperty("backend", "http://127.0.0.1:8080").trimEnd('/') + "/"
    val position = settings.getProperty("position")?.takeIf { it.isNotBlank() }
        ?.split(",")?.let { Position(it[0].trim().toDouble(), it[1].trim().toDouble()) }
    val stick = settings.getProperty("usbStick")?.takeIf { it.isNotBlank() }?.let { File(it) }
    val deviceType = DeviceType.valueOf(settings.getProperty("deviceType", "JAVA"))

    val bus = ExampleBus()
    val factory = LibraryFactory()
    factory.initLibraryDagger(ExampleClientData(root, backendUrl, deviceType), ExampleDb(root), bus, ExampleUsb(stick))
    println("Library ${factory.getLibraryVersion()}, backend ${factory.serverAddress()}")

    // A stored app info brings its region (and the library has already built its clients from it).
    val region = factory.getRegion() ?: ServerRegion("local", backendUrl, backendUrl)
    factory.initRetrofit(region)
    if (factory.applicationInfo() == null) pair(factory, region)

    try {
        val (code, config, frames) = factory.defaultConfiguration().blockingFirst()
        println("defaultConfiguration: code=$code config=$config frames=$frames")
    } catch (e: Exception) {
        println("defaultConfiguration failed: $e")
    }

    bus.host = { event ->
        when (event) {
            is PreloadAdvertisement -> bus.sendEvent(Preloaded(event.frameId, true, event.uuid))
            is CreateScreenshot -> factory.sendScreenshot(screenshot(root))
            is ChangeAdvertisement -> println("frame ${event.frameId}: ${event.target ?: event.url ?: "black screen"} for ${event.duration} ms")
        }
    }
    val download = factory.getDownloadService()
    bus.downloadService = download
    val services = listOf(download, factory.getSyncService(), factory.getStompService(),
        factory.getRecordService(ExamplePosition(position)))
    val started = CopyOnWriteArrayList<ICustomService>()
    Runtime.getRuntime().addShutdownHook(Thread {
        println("Stopping services")
        started.forEach {
            try {
                it.onDestroy()
            } catch (e: Exception) {
                log.error("onDestroy of {} failed", it.javaClass.simpleName, e)
            }
        }
    })
    services.forEach {
        it.onCreate()
        started.add(it)
    }
    if (deviceType == DeviceType.JAVA) bus.sendEvent(QtPlayerEvent("start"))
    Thread.currentThread().join()
}
