/*
 * Runs the library side of playback: onCreate injects collaborators, subscribes to the event bus,
 * opens geo settings, and starts a LibraryServer, an MdnsService, media sync, a PositionSender and
 * a USB listener, while onDestroy stops them again. One FramePlayer per frame id lives in a map
 * that every method here locks on the map itself, and bus events and server requests reach players
 * through lookups in it. During a USB content update, players are stopped, bundled status pages
 * are shown as interactive advertisements, and a single delayed timer later clears the update flag
 * and resumes playback.
 */
package cloud.dorvitia.library

import cloud.dorvitia.commonapi.ChangeAdvertisement
import cloud.dorvitia.commonapi.Event
import cloud.dorvitia.commonapi.ICustomService
import cloud.dorvitia.commonapi.IEventBus
import cloud.dorvitia.commonapi.IPositionProvider
import cloud.dorvitia.commonapi.Preloaded
import cloud.dorvitia.commonapi.QtPlayerEvent
import cloud.dorvitia.commonapi.RestartFramePlay
import cloud.dorvitia.commonapi.RestartPlay
import cloud.dorvitia.commonapi.WebPlayBackData
import cloud.dorvitia.commonapi.WebResponseData
import cloud.dorvitia.commonapi.constants.AdvertisementType
import cloud.dorvitia.commonapi.constants.DeviceType
import cloud.dorvitia.commonapi.usb.IUSBListener
import cloud.dorvitia.commonapi.usb.IUsbManager
import cloud.dorvitia.commonapi.usb.USBStorageEvent
import cloud.dorvitia.library.api.data.OtsMetricData
import cloud.dorvitia.library.api.data.WebSocketData
import cloud.dorvitia.library.core.DisplayController
import cloud.dorvitia.library.core.FrameCallback
import cloud.dorvitia.library.core.ServerClient
import cloud.dorvitia.library.ftp.MediaSync
import cloud.dorvitia.library.model.FrameModel
import cloud.dorvitia.library.model.ServerError
import cloud.dorvitia.library.model.ServerResponse
import cloud.dorvitia.library.model.ServerSuccess
import cloud.dorvitia.library.model.Trigger
import cloud.dorvitia.library.sync.DataSyncManager
import cloud.dorvitia.library.sync.OtsManager
import cloud.dorvitia.library.sync.UsbUpdateManager
import cloud.dorvitia.library.utils.PlanningLogger
import cloud.dorvitia.library.utils.ProxyHelper
import com.google.gson.Gson
import com.google.gson.JsonObject
import fi.iki.elonen.NanoHTTPD
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipInputStream
import javax.inject.Inject
import okhttp3.OkHttpClient
import org.slf4j.LoggerFactory

/**
 * The position provider is the only constructor argument and is passed to every FramePlayer and to
 * the PositionSender; the other collaborators are injected in onCreate.
 */
class RecordService(private val positionProvider: IPositionProvider) : ICustomService,
    IUSBListener,
    ServerClient,
    FrameCallback {

    private val logger = LoggerFactory.getLogger(this.javaClass)

    /**
     * The lateinit fields below are set by LibraryFactory.component().inject(this) in onCreate;
     * reading one before that throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var displayController : DisplayController
    @Inject
    lateinit var eventBus : IEventBus
    @Inject
    lateinit var gson : Gson
    @Inject
    lateinit var otsManager : OtsManager
    @Inject
    lateinit var usbManager : IUsbManager
    @Inject
    lateinit var usbUpdateManager : UsbUpdateManager
    @Inject
    lateinit var dataSyncManager : DataSyncManager

    /**
     * Keyed by frame id; each access holds this map's monitor, so a restart cannot interleave with
     * a lookup from an event or a server request.
     */
    private val framePlayers = mutableMapOf<Long, FramePlayer>()
    /**
     * getAndSet lets start and stop swap the syncer in one step and stop whichever instance was
     * replaced, so a second startMediaSync does not leave the old one running.
     */
    private val mediaSyncer = AtomicReference<MediaSync>()

    private var positionSender : PositionSender? = null
    /**
     * Created in onCreate before any FramePlayer, because every player receives it; onEvent also
     * broadcasts through it.
     */
    private lateinit var wsServer : LibraryServer
    private lateinit var mdnsServer : MdnsService

    /**
     * At most one pending resume timer is kept; scheduling a new one disposes the previous one.
     */
    private var timerSubscription: Disposable? = null

    /**
     * Shared by all FramePlayers, with a 5 s connect timeout and 30 s write and read timeouts;
     * media sync builds its own client with longer timeouts.
     */
    private val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    override var isRunning = false

    override fun onCreate() {
        // Must run first, because every lateinit field used below is set here.
        LibraryFactory.component().inject(this)
        eventBus.subscribe(this)
        // The geo settings connection stays open while the service runs; onDestroy closes it.
        displayController.openGeoSettings()
        isRunning = true
        // The server receives this service, which implements ServerClient, so requestWithTrigger,
        // fetchResponse and fetchStatus answer its requests.
        wsServer = LibraryServer(this, otsManager)
        wsServer.start()
        mdnsServer = MdnsService(displayController)
        mdnsServer.start()
        val frames = displayController.frames
        // Only Android devices start players here; on JAVA devices players start when a
        // QtPlayerEvent named start arrives.
        if(LibraryFactory.deviceType == DeviceType.ANDROID) startFramePlayers(frames)
        startMediaSync()

        positionSender = PositionSender(positionProvider, displayController, logger).also { it.start() }
        usbManager.addListener(this)

        logger.debug("Record service created")
    }

    override fun onEvent(event: Event) {
        when (event) {
            is RestartPlay -> {
                // While a USB update is running, restart requests are ignored; the delayed timer
                // clears the flag and resumes playback.
                if(usbUpdateManager.updating.get()) return
                stopFramePlayers()
                startFramePlayers(displayController.frames)
            }
            is RestartFramePlay -> {
                // Only a frame that already has a player is rebuilt.
                restartFramePlayer(event.frameId)
            }
            is QtPlayerEvent -> {
                logger.debug("QtPlayerEvent event with name {}", event.name)
                // Names other than start and stop are ignored, and so are these events on every
                // other device type.
                if(LibraryFactory.deviceType == DeviceType.JAVA) when(event.name) {
                    "start" -> startFramePlayers(displayController.frames)
                    "stop" -> stopFramePlayers()
                }
            }
            is Preloaded -> synchronized(framePlayers) {
                // The safe call drops events for frames without a player.
                framePlayers[event.frameId]?.onPreloadResult(event.isPreloaded, event.commandId)
            }
            is WebResponseData -> synchronized(framePlayers) {
                // The duration is read as a Double and truncated, so 15.0 becomes 15; a missing or
                // non-Double value skips setDuration without any message.
                if(event.type == "setDuration") (event.data["duration"] as? Double)?.toLong()?.let {
                    framePlayers[event.frameId]?.setShowingAdDuration(it, event.commandId)
                }
                else {
                    // Every other type is broadcast; advInfo is null when the frame has no player,
                    // and the message is still sent.
                    val advInfo = framePlayers[event.frameId]?.findAdvInfo(event.commandId)
                    val wsData = WebSocketData(event.type, event.data, advInfo)
                    val wsRawData = gson.toJson(wsData)
                    wsServer.broadcast(wsRawData)
                }
            }
            is WebPlayBackData -> synchronized(framePlayers) {
                framePlayers[event.frameId]?.sendCallbackVariables(event.data, event.commandId)
            }
        }
    }

    /**
     * The manager receives this service, which implements FrameCallback, so the update steps come
     * back through onFrameReady, onFrameEvent and onFrameFileSaved.
     */
    override fun usbEvent(event: USBStorageEvent) = usbUpdateManager.handleUsbEvent(event, this)

    override fun onDestroy() {
        isRunning = false
        stopFramePlayers()
        eventBus.unSubscribe(this)
        displayController.closeGeoSettings()
        // Cancels a pending resume so that playback is not resumed after shutdown.
        timerSubscription?.dispose()
        timerSubscription = null
        positionSender?.stop()
        // Assumes onCreate ran, because the lateinit servers throw if they were never set.
        wsServer.stop()
        mdnsServer.stop()
        usbManager.removeListener()
        stopMediaSync()
    }

    /**
     * Stops every player and empties the map, so lookups find nothing until players are started
     * again.
     */
    private fun stopFramePlayers() = synchronized(framePlayers) {
        logger.debug("Stop all framePlayers")
        framePlayers.forEach { it.value.stop() }
        framePlayers.clear()
    }

    private fun restartFramePlayer(frameId: Long): Unit = synchronized(framePlayers) {
        logger.debug("Restart framePlayer for frame {}", frameId)
        // Frames without a player are not started here; only startFramePlayers adds new ids.
        if(framePlayers[frameId] == null) return
        framePlayers[frameId]?.stop()
        // The new player replaces the stopped one under the same lock, so no lookup sees the old
        // instance after it stops.
        val player = FramePlayer(
                frameId, displayController, eventBus, positionProvider, otsManager, gson, wsServer, okHttpClient
        )
        player.start()
        framePlayers[frameId] = player
    }

    private fun startFramePlayers(frames : Collection<FrameModel>) {
        // Clears existing players first, because putAll would overwrite an entry with the same id
        // without stopping the old player.
        stopFramePlayers()
        logger.info("Start framePlayer for frames {}", frames.map { it.frameId })
        synchronized(framePlayers) {
            // Each player is started while it is mapped; an empty collection leaves the map empty.
            framePlayers.putAll(
                frames.map { frame ->
                    FramePlayer(
                        frame.frameId,
                        displayController,
                        eventBus,
                        positionProvider,
                        otsManager,
                        gson,
                        wsServer,
                        okHttpClient
                    ).apply { start() }.let { frame.frameId to it }
                }
            )
        }
    }

    private fun startMediaSync() {
        val builder = OkHttpClient().newBuilder()
        // A single value, 60 seconds, is used for the connect, write and read timeouts.
        val mediaServiceTimeout = 60L
        // A null proxy or authenticator leaves the builder's default in place.
        if(ProxyHelper.createProxy() != null) {
            builder.proxy(ProxyHelper.createProxy())
        }
        if(ProxyHelper.createProxyAuthenticator() != null) {
            builder.proxyAuthenticator(ProxyHelper.createProxyAuthenticator())
        }

        builder
                .connectTimeout(mediaServiceTimeout, TimeUnit.SECONDS)
                .writeTimeout(mediaServiceTimeout, TimeUnit.SECONDS)
                .readTimeout(mediaServiceTimeout, TimeUnit.SECONDS)
                .build()

        // The new syncer starts before it is stored; getAndSet returns the previous syncer, if
        // there was one, which is then stopped.
        mediaSyncer
                .getAndSet(
                        MediaSync(dataSyncManager, builder.build(), displayController)
                                .also { it.startSync() }
                )
                ?.stop()
    }

    private fun stopMediaSync() {
        logger.info("Stop media sync for all frames")
        // Clearing the reference means a second call finds nothing to stop.
        mediaSyncer.getAndSet(null)?.stop()
    }

    /**
     * Returns the player's own response, or a NOT_FOUND ServerError carrying trigger.trigger when
     * the frame has no player.
     */
    override fun requestWithTrigger(frameId: Long, trigger: Trigger) = synchronized(framePlayers) {
        (framePlayers[frameId]?.handleTrigger(trigger)
            ?: ServerError(NanoHTTPD.Response.Status.NOT_FOUND, "Frame $frameId not found", trigger.trigger))
    }

    override fun sendMetric(data: OtsMetricData, frameId: Long) {
        otsManager.saveMetricData(data, frameId)
    }

    override fun fetchResponse(frameId: Long): ServerResponse {
        val playlist = synchronized(framePlayers) {
            // Only the playlist lookup holds the lock, and serialization runs after it is
            // released; an unknown frame yields NOT_FOUND with unknown as the third argument.
            if(framePlayers[frameId] == null) return ServerError(NanoHTTPD.Response.Status.NOT_FOUND, "Frame $frameId not found", "unknown")
            framePlayers[frameId]!!.getPlaylist()
        }
        val json = gson.toJsonTree(playlist)
        return ServerSuccess(json)
    }

    override fun fetchStatus(): ServerResponse {
        // Status comes from the display controller rather than the players, so this answers even
        // when no player is running.
        val triggers = displayController.getTriggerFrames()
        val json = gson.toJsonTree(triggers)
        return ServerSuccess(json)
    }

    override fun onFrameReady(frame: FrameModel) {
        // Players stay stopped even if the update folder cannot be prepared and no page is shown.
        stopFramePlayers()
        prepareUpdateFolder()?.let { directory ->
            val file = File(directory, "index_start.html")
            // The 20-minute value is 1,200,000 ms; the last argument joins nanoTime and the frame
            // id, so 123456 and frame 7 give 1234567.
            eventBus.sendEvent(
                    ChangeAdvertisement(AdvertisementType.INTERACTIVE.type, file.absolutePath, null,
                            frame.frameId, TimeUnit.MINUTES.toMillis(20),
                            frame.width, frame.height, true, gson.toJson(JsonObject()), "${System.nanoTime()}${frame.frameId}")
            )
        }
    }

    /**
     * Shows the success page, then schedules the delayed resume that forwards event; a null event
     * only resumes playback.
     */
    override fun onFrameEvent(frame: FrameModel, event: Event?) {
        prepareUpdateFolder()?.let { directory ->
            val file = File(directory, "index_success.html")
            eventBus.sendEvent(
                    ChangeAdvertisement(AdvertisementType.INTERACTIVE.type, file.absolutePath, null,
                            frame.frameId, TimeUnit.MINUTES.toMillis(20),
                            frame.width, frame.height, true, gson.toJson(JsonObject()), "${System.nanoTime()}${frame.frameId}")
            )
        }
        scheduleDelayedEvent(event = event)
    }

    override fun onFrameFileSaved(displayError: String, jsonError: String, frame: FrameModel, rootDirectory : File) {
        // Colons in the formatted date are replaced before it is used in the file name, so 10:15
        // becomes 10-15.
        val dateInStr = PlanningLogger.getDateFormat().format(System.currentTimeMillis())
        // If the root directory is not writable, the JSON error file is skipped without a log
        // entry.
        if(rootDirectory.canWrite()) {
            FileWriter(File(rootDirectory, "contentUpdateError_${dateInStr.replace(":", "-")}.json")).use {
                gson.toJson(mapOf("error" to jsonError), it)
            }
        }
        prepareUpdateFolder()?.let { directory ->
            val standardError = File(directory, "index_error.html")
            val customError = File(directory, "index_custom_error.html")
            try {
                // The old custom page is deleted first so that createNewFile can succeed; if
                // creation still fails, the standard page is shown instead.
                if(customError.exists()) customError.delete()
                // The literal text Content update error in the bundled page is replaced by
                // displayError.
                val content = standardError.inputStream().reader().buffered().use { it.readText() }.replace("Content update error", displayError)
                if(customError.createNewFile()) {
                    customError.outputStream().writer().buffered().use { it.write(content) }
                    eventBus.sendEvent(
                            ChangeAdvertisement(AdvertisementType.INTERACTIVE.type, customError.absolutePath, null,
                                    frame.frameId, TimeUnit.MINUTES.toMillis(20),
                                    frame.width, frame.height, true, gson.toJson(JsonObject()), "${System.nanoTime()}${frame.frameId}")
                    )
                }
                else {
                    eventBus.sendEvent(
                            ChangeAdvertisement(AdvertisementType.INTERACTIVE.type, standardError.absolutePath, null,
                                    frame.frameId, TimeUnit.MINUTES.toMillis(20),
                                    frame.width, frame.height, true, gson.toJson(JsonObject()), "${System.nanoTime()}${frame.frameId}")
                    )
                }
            } catch (e: Exception) {
                // Any read or write failure falls back to the unchanged standard page.
                logger.error("Unable create index file with custom error text", e)
                eventBus.sendEvent(
                        ChangeAdvertisement(AdvertisementType.INTERACTIVE.type, standardError.absolutePath, null,
                                frame.frameId, TimeUnit.MINUTES.toMillis(20),
                                frame.width, frame.height, true, gson.toJson(JsonObject()), "${System.nanoTime()}${frame.frameId}")
                )
            }
        }
        // Resumes playback after 30 s with no event to forward.
        scheduleDelayedEvent(event = null)
    }

    /**
     * Puts updateFolder beside the root directory and extracts the bundled updateFolder.zip into
     * it only when the folder is missing; an existing folder is returned without checking its
     * content. Returns null only when extraction throws.
     */
    private fun prepareUpdateFolder() : File? {
        val parent = LibraryFactory.rootDirectory.parent
        val directory = File(parent, "updateFolder")
        if(!directory.exists()) {
            directory.mkdirs()
            try {
                // A missing resource gives a null stream, which fails on the first read and leads
                // into the catch below.
                ZipInputStream(javaClass.classLoader.getResourceAsStream("updateFolder.zip")).use { zipFile ->
                    val buffer = ByteArray(2048)
                    do {
                        // nextEntry positions the stream at that entry's data, so the reads below
                        // return only this entry's bytes until they reach its end.
                        val zipEntry = zipFile.nextEntry
                        zipEntry?.let { entry ->
                            val file = File(directory, entry.name)
                            if(entry.isDirectory) file.mkdirs()
                            else {
                                if (!file.exists()) file.createNewFile()
                                FileOutputStream(file).use { output ->
                                    while (true) {
                                        // Each read returns up to 2048 bytes, so a 5000-byte entry
                                        // is copied as 2048, 2048 and 904 bytes before the loop
                                        // breaks.
                                        val count = zipFile.read(buffer)
                                        if (count > 0) output.write(buffer, 0, count)
                                        else break
                                    }
                                    output.flush()
                                }
                            }
                        }
                    } while (zipEntry != null)
                }
            }
            catch (e: Exception) {
                logger.error("Unable copy content update status files", e)
                // A partial folder would count as extracted on the next call.
                directory.deleteRecursively()
                return null
            }
        }
        return directory
    }

    // After the delay: clears the USB update flag, forwards the pending event and resumes playback
    private fun scheduleDelayedEvent(delaySeconds: Long = 30L, event : Event?) {
        // Only the latest schedule survives: a second call within 30 s cancels the first, and the
        // first one's event is never forwarded.
        timerSubscription?.dispose()
        // Observable.timer emits once on RxJava's computation scheduler, so this block runs off
        // the calling thread.
        timerSubscription = Observable.timer(delaySeconds, TimeUnit.SECONDS).subscribe {
            // Clearing the flag here is what lets RestartPlay events restart players again.
            usbUpdateManager.updating.set(false)
            event?.let { eventBus.sendEvent(it) }
            displayController.resumePlayback()
        }
    }
}
