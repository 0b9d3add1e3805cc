/*
 * Applies an offline content update from a USB storage device. On connection it unpacks update.zip
 * from the device root into an "update" folder beside the library root, then reads data.json into
 * a ServerUpdateContent. If the api version matches, each section is written through
 * DataSyncManager, but only when it is newer than what is stored. Tables are backed up first; an
 * exception while applying, or removal of the same device mid-update, restores them and reports
 * through FrameCallback.onFrameFileSaved. pendingDevice marks the update in progress and makes a
 * second connection be ignored until it is cleared. Events such as restarts go to the wrapped
 * event bus, which the class also exposes by implementing IEventBus.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.api.controller.v1.data.ApplicationsInfo
import cloud.dorvitia.api.server.v1_2.data.DisplayConfig
import cloud.dorvitia.commonapi.ConfigChange
import cloud.dorvitia.commonapi.Event
import cloud.dorvitia.commonapi.IEventBus
import cloud.dorvitia.commonapi.IEventListener
import cloud.dorvitia.commonapi.RestartPlayerByTime
import cloud.dorvitia.commonapi.RestartServices
import cloud.dorvitia.commonapi.constants.AdvertisementType
import cloud.dorvitia.commonapi.usb.USBStorageEvent
import cloud.dorvitia.commonapi.usb.UsbEventType
import cloud.dorvitia.commonapi.usb.UsbMetaData
import cloud.dorvitia.library.LibraryFactory
import cloud.dorvitia.library.api.data.AdvertisementsNew
import cloud.dorvitia.library.api.data.CampaignsLimitResponse
import cloud.dorvitia.library.api.data.DisplayPlaylistsInfo
import cloud.dorvitia.library.api.data.ImpressionScheduleList
import cloud.dorvitia.library.api.data.MediaPlanResponse
import cloud.dorvitia.library.core.DisplayController
import cloud.dorvitia.library.core.FrameCallback
import cloud.dorvitia.library.decodedBaseName
import cloud.dorvitia.library.extensionWithDot
import cloud.dorvitia.library.model.FrameModel
import cloud.dorvitia.library.model.ServerUpdateContent
import cloud.dorvitia.library.utils.FileUtils
import cloud.dorvitia.library.utils.TimeOfDayConverter
import com.google.gson.Gson
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Keeps no content data itself: persistence goes through dataSyncManager, while displayController
 * supplies frames, display config, applications info and media registration.
 */
class UsbUpdateManager(
    private val displayController: DisplayController,
    private val gson: Gson,
    private val dataSyncManager: DataSyncManager,
    private val eventBus: IEventBus
) : IEventBus {
    companion object LoggerHolder {
        private val logger: Logger = LoggerFactory.getLogger(this::class.java)
    }

    /**
     * Device whose update is in progress, or null when idle. It is set before unzipping and
     * cleared on success or in onUpdateError. CONNECTED is ignored while it is set, and REMOVED
     * rolls back only when the removed device equals it.
     */
    private val pendingDevice = AtomicReference<UsbMetaData?>(null)
    /**
     * Assigned at the start of each handleUsbEvent and again in applyDisplayConfig, so it must not
     * be read before the first event.
     */
    private lateinit var frame: FrameModel

    /**
     * Set to true once an update archive is found on a readable device; nothing in this class sets
     * it back to false.
     */
    val updating = AtomicBoolean(false)

    /**
     * Handle usb event.
     **/
    fun handleUsbEvent(event: USBStorageEvent, callback: FrameCallback) {
        val storageDevice = event.storageDevice
        logger.debug("storage data {}", storageDevice)
        // Chooses the frame with the largest width * height; e.g. 1920x1080 (2,073,600) wins over
        // 800x600 (480,000). It throws if the controller has no frames, before the event type is
        // even checked.
        frame = displayController.frames.maxByOrNull { it.height * it.width }
            ?: throw NullPointerException()

        // Shared failure path: reports both messages with the frame and device root, clears
        // pendingDevice so a later connection can retry, and deletes the temp folder when one was
        // created.
        fun onUpdateError(
            displayError: String,
            jsonError: String,
            storageDevice: UsbMetaData,
            file: File?
        ) {
            callback.onFrameFileSaved(displayError, jsonError, frame, storageDevice.rootDirectory)
            pendingDevice.set(null)
            if (file != null)
                deleteTempFolder(file)
        }

        when (event.eventType) {
            UsbEventType.CONNECTED -> {
                // One update at a time: a connection while another update is pending is only
                // logged and dropped, not queued.
                if (pendingDevice.get() != null) {
                    logger.debug("Player data updated with device {}. Try later", pendingDevice)
                    return
                }

                val rootDirectory = storageDevice.rootDirectory

                // An unreadable device still gets onFrameReady before the error, so the callback
                // sees the same ready-then-result order as a real update.
                if (!storageDevice.canRead) {
                    callback.onFrameReady(frame)
                    val msg = "Player cannot read USB device ${storageDevice.deviceName}"
                    onUpdateError(msg, msg, storageDevice, null)
                    return
                }
                val updateArchive = File(rootDirectory, "update.zip")
                // A device without update.zip at its root is skipped silently, with no callback
                // and no state change.
                if (!updateArchive.exists())
                    return

                updating.set(true)
                callback.onFrameReady(frame)

                // Marking the device pending before the long steps below lets a REMOVED event for
                // it trigger rollback.
                pendingDevice.set(storageDevice)

                // The temp folder is wiped before each run, so files from an earlier archive
                // cannot mix with this one.
                val updateFilesFolder = File(LibraryFactory.rootDirectory.parent, "update")

                if (updateFilesFolder.exists())
                    FileUtils.deleteRecursively(updateFilesFolder)

                updateFilesFolder.mkdirs()

                // unzip returns a pair whose first value is success and whose second is the
                // exception, if any.
                val unzipResult = FileUtils.unzip(updateArchive, updateFilesFolder, false)
                logger.debug(
                    "Unzip result {} to folder  {}",
                    unzipResult,
                    updateFilesFolder.absolutePath
                )

                if (!unzipResult.first) {
                    // The display message carries only the exception message, while the json
                    // message carries the full stack trace. Both fall back to "Unknown error" when
                    // no exception came back.
                    val errorMsg =
                        "Archive decompress error. Message: ${unzipResult.second?.message
                            ?: "Unknown error"}"
                    onUpdateError(
                        errorMsg,
                        "Archive decompress error. Message: ${unzipResult.second?.stackTraceAsString()
                            ?: "Unknown error"}",
                        storageDevice,
                        updateFilesFolder
                    )
                    return
                }

                val jsonFile = File(updateFilesFolder, "data.json")

                if (!jsonFile.exists()) {
                    val msg = "File `json.data` not found"
                    onUpdateError(msg, msg, storageDevice, updateFilesFolder)
                    return
                }

                // Any read or parse exception becomes null, so a broken file and one that Gson
                // maps to null take the same error path below.
                val updateContent = try {
                    jsonFile.bufferedReader().use { gson.fromJson(it, ServerUpdateContent::class.java) }
                } catch (e: Exception) {
                    null
                }

                if (updateContent == null) {
                    val msg = "Json file parse error. Unknown json format"
                    onUpdateError(msg, msg, storageDevice, updateFilesFolder)
                    return
                }

                logger.info(
                    "Lib api version {}.File api version {}. Is equals {}",
                    "v1.5",
                    updateContent.apiVersion,
                    "v1.5" == updateContent.apiVersion
                )

                // Only an exact string match passes; e.g. a file marked v1.4 is rejected before
                // any table is backed up or touched.
                if (updateContent.apiVersion != "v1.5") {
                    val msg =
                        "Usb update content api version and player api version not equals. Player api v1.5"
                    onUpdateError(msg, msg, storageDevice, updateFilesFolder)
                    return
                }

                try {
                    // keep copies of the current tables so a failed update can be rolled back
                    dataSyncManager.backupAppConfigTable()
                    dataSyncManager.backupPlanningResultTable()
                    dataSyncManager.backupPlaylistTables()
                    dataSyncManager.backupScheduleTables()
                    dataSyncManager.backupCampaignTables()
                    dataSyncManager.backupImpressionLimitsTable()
                    dataSyncManager.backupFrameTables()

                    // The display config goes first because applyDisplayConfig may reassign frame
                    // before the callback below. Each apply step skips its section when it is null
                    // or not newer than the stored one.
                    val configChange = applyDisplayConfig(updateContent.displayConfig)
                    applyMediaPlans(updateContent.mediaPlans)
                    applyPlaylist(updateContent.playlist)
                    applySchedules(updateContent.schedules)
                    applyAdvertisements(
                        updateContent.advertisements,
                        updateContent.advertisementsCheckSum,
                        updateFilesFolder
                    )
                    applyCampaignLimits(updateContent.campaignLimits)

                    // configChange is null when the display config was absent or not newer, and it
                    // is passed on unchanged.
                    callback.onFrameEvent(frame, configChange)

                    // pendingDevice is cleared only after all writes, so removing the device at
                    // any earlier point still rolls back.
                    pendingDevice.set(null)

                    deleteTempFolder(updateFilesFolder)

                    // Backup copies are discarded here on success; on failure, restoreBackupTables
                    // drops them after restoring.
                    dataSyncManager.dropTempTables()

                } catch (e: Exception) {
                    logger.error("Usb Content update error.", e)

                    // Restores the same seven table groups backed up above, so a partial apply
                    // (e.g. media plans saved, then advertisements failed) leaves the previous
                    // table data in place.
                    restoreBackupTables()

                    onUpdateError(
                        "Content update error. Message: ${e.message ?: "Unknown error"}",
                        "Content update error. Message: ${e.stackTraceAsString()}",
                        storageDevice,
                        updateFilesFolder
                    )
                }
            }
            UsbEventType.REMOVED -> {
                logger.debug("Device {} deleted", storageDevice)
                // Rollback happens only for the device still pending; removing any other device,
                // or one whose update already finished or failed, just logs.
                if (pendingDevice.get() != null && pendingDevice.get() == storageDevice) {
                    logger.debug("Usb update error")
                    val msg =
                        "Usb device ${storageDevice.deviceName} deleted before the end update process"
                    restoreBackupTables()
                    onUpdateError(msg, msg, storageDevice, null)
                }
            }
            else -> return
        }

    }

    /**
     * Per frame id, the stored plan is replaced only when the incoming genTimeStamp is strictly
     * greater; e.g. incoming 500 against stored 500 keeps the stored plan.
     */
    private fun applyMediaPlans(map: Map<Long, MediaPlanResponse>?) {
        if (map == null)
            return

        for ((frameId, mediaPlan) in map) {
            if (mediaPlan.genTimeStamp > dataSyncManager.getGenTimestamp(frameId)) {
                dataSyncManager.savePlanningResults(mediaPlan, frameId)
            } else {
                logger.debug("MediaPlan for frame {} in actual state", frameId)
            }
        }
    }

    /**
     * Advertisements are compared by checksum rather than by time. Any difference replaces them,
     * stores the new checksum and copies media files. Both the list and the checksum must be
     * present.
     */
    private fun applyAdvertisements(
        advertisements: AdvertisementsNew?,
        checkSum: String?,
        updateFilesFolder: File
    ) {
        if (advertisements == null || checkSum == null)
            return

        val currentChecksum = dataSyncManager.getAdvertisementCheckSum()
        // Collects the id of every advertisement across all groups; these ids are saved together
        // with the current time.
        val advertisementIds = advertisements.list.flatMap { it.advertisements }.map { it.id }
        if (currentChecksum != checkSum) {
            dataSyncManager.saveAdvertisements(
                advertisements,
                System.currentTimeMillis(),
                advertisementIds
            )

            dataSyncManager.setAdvertisementCheckSum(checkSum)

            copyContentFiles(updateFilesFolder)
        } else {
            logger.debug("Advertisements in actual state")
        }
    }

    private fun copyContentFiles(updateFilesFolder: File) {
        // The frame entries returned here are read after saveAdvertisements and decide which files
        // are taken from the archive's files folder. A fresh empty queue is passed in on each
        // call.
        val downloadingFrameData = dataSyncManager.getDownloadingFrameData(ConcurrentLinkedQueue())
        val contentFilesFolder = File(updateFilesFolder, "files")
        val contentFolder = File(LibraryFactory.rootDirectory, "files")
        if (!contentFolder.exists())
            contentFolder.mkdirs()

        logger.debug("Flash save files {}", downloadingFrameData)

        for (frameModel in downloadingFrameData) {
            val mediaName = frameModel.media
            // The same name serves both to find the file in the archive and as the destination
            // name for non-interactive media.
            val mediaFileName = "${mediaName.decodedBaseName()}${mediaName.extensionWithDot()}"
            val file = File(contentFilesFolder, mediaFileName)

            // Interactive content is unpacked into a folder named by decodedBaseName rather than
            // copied, replacing any earlier folder of that name.
            if (frameModel.type == AdvertisementType.INTERACTIVE.type) {
                val destinationFolder = File(contentFolder, mediaName.decodedBaseName())
                if (destinationFolder.exists()) {
                    FileUtils.deleteRecursively(destinationFolder)
                }
                destinationFolder.mkdirs()

                val unzip =
                    FileUtils.unzip(file, destinationFolder).first

                if (unzip) {
                    // Registers the index.html path when FileUtils finds one, otherwise the folder
                    // path, URL-decoded either way.
                    val slashOrIndexPath =
                        FileUtils.findIndexHtml(destinationFolder) ?: destinationFolder.absolutePath
                    val decodedIndexPath = URLDecoder.decode(slashOrIndexPath, "UTF-8")
                    logger.debug("Unzip new file path {}", decodedIndexPath)
                    displayController.registerMedia(
                        mediaName,
                        decodedIndexPath,
                        unzip,
                        file.length()
                    )
                } else {
                    // A failed unpack is still registered, with the folder path, false and size
                    // -1, instead of aborting the update.
                    displayController.registerMedia(
                        mediaName,
                        destinationFolder.absolutePath,
                        unzip,
                        -1
                    )
                }

            } else if (file.exists()) {
                val destinationPath = File(contentFolder, mediaFileName)
                logger.debug("Content file {}.Copy to {} ", file.absolutePath, destinationPath.absolutePath)
                // Overwrites any existing file of the same name in the content folder.
                file.copyRecursively(destinationPath, true)
                displayController.registerMedia(
                    mediaName,
                    destinationPath.absolutePath,
                    true,
                    file.length()
                )

            } else {
                // This exception reaches the catch in handleUsbEvent, which restores all backed-up
                // tables and reports the error.
                throw IllegalStateException("Content for advertisement ${frameModel.advertisementId}  frame ${frameModel.frameId} not found. Abort update")
            }
        }

        // Keys take the form advertisementId_frameId, e.g. "12_3", and the set removes duplicates
        // before saving.
        val loaded = downloadingFrameData
            .map { "${it.advertisementId}_${it.frameId}" }
            .toSet()
        dataSyncManager.saveLoadedInfo(loaded)
    }

    private fun applyDisplayConfig(config: DisplayConfig?): Event? {
        if (config == null)
            return null

        // The config applies only when its lastUpdated is strictly newer than the controller's
        // current config.
        if (displayController.getDisplayConfig().lastUpdated < config.lastUpdated) {
            val ownerId = config.ownerId
            val applicationsInfo = displayController.getApplicationsInfo()
            // With no stored applications info, or an unchanged owner, only the config is saved.
            // Otherwise the info is rewritten with the new owner, keeping display, token and
            // region, and RestartServices is sent.
            if (applicationsInfo != null && ownerId != applicationsInfo.ownerId) {
                // owner changed: store the new owner and restart services
                displayController.getApplicationsInfo()?.let {
                    val newApplicationInfo = ApplicationsInfo(
                        it.display,
                        it.playerToken,
                        it.region,
                        config.ownerId
                    )
                    displayController.clearAppInfoFile()
                    displayController.setApplicationsInfo(newApplicationInfo)
                    dataSyncManager.saveDisplayConfig(config)
                    sendEvent(RestartServices)
                }
            } else
                dataSyncManager.saveDisplayConfig(config)

            // Reselects the largest frame after the new config is saved, so the callback gets the
            // current one.
            frame = displayController.frames.maxByOrNull { it.height * it.width } ?: throw NullPointerException()
            // Sent for every newer config, with restartTime converted by
            // TimeOfDayConverter.toNextEpochMillis.
            sendEvent(
                RestartPlayerByTime(
                    config.restart,
                    TimeOfDayConverter.toNextEpochMillis(config.restartTime)
                )
            )
            // handleUsbEvent passes this event to onFrameEvent.
            return ConfigChange(config, config.frames)

        } else
            logger.debug("Display configuration in actual state")

        return null
    }

    private fun applyPlaylist(info: DisplayPlaylistsInfo?) {
        if (info == null)
            return

        // Needs a strictly newer lastUpdated; with equal times, the stored playlists stay.
        if (dataSyncManager.getPlaylistLastUpdateTime() < info.lastUpdated) {
            dataSyncManager.saveDisplayPlaylists(info, true)
        } else {
            logger.debug("Playlist in actual state")
        }
    }

    private fun applySchedules(list: ImpressionScheduleList?) {
        if (list == null)
            return

        // The same strictly-newer rule applies, using the stored schedule time.
        if (dataSyncManager.getScheduleLastUpdated() < list.lastUpdated) {
            dataSyncManager.saveImpressionSchedules(list)
        } else {
            logger.debug("Schedules in actual state")
        }
    }

    private fun applyCampaignLimits(response: CampaignsLimitResponse?) {
        if (response == null)
            return

        // The same strictly-newer rule applies, using the stored limits time.
        if (dataSyncManager.getLimitsLastUpdated() < response.lastUpdated)
            dataSyncManager.saveImpressionLimits(response)
        else {
            logger.debug("Campaign limits in actual state")
        }
    }

    /**
     * Restores each table group backed up in handleUsbEvent, then drops the backup copies. It is
     * called on apply failure and on removal of the pending device.
     */
    private fun restoreBackupTables() {
        dataSyncManager.restoreAppConfigTable()
        dataSyncManager.restorePlanningResultTable()
        dataSyncManager.restoreCampaignTables()
        dataSyncManager.restoreImpressionLimitsTable()
        dataSyncManager.restorePlaylistTables()
        dataSyncManager.restoreScheduleTables()
        dataSyncManager.restoreFrameTables()
        dataSyncManager.dropTempTables()
    }

    /**
     * A cleanup failure is logged and swallowed, so it cannot replace the result already reported.
     */
    private fun deleteTempFolder(folder: File) {
        try {
            FileUtils.deleteRecursively(folder)
        } catch (e: Exception) {
            logger.warn("Unable delete temp content folder")
        }
    }

    /**
     * These IEventBus methods delegate to the injected bus, so events sent here reach its
     * subscribers.
     */
    override fun sendEvent(event: Event) {
        eventBus.sendEvent(event)
    }

    override fun subscribe(onEvent: IEventListener) {
        eventBus.subscribe(onEvent)
    }

    override fun unSubscribe(onEvent: IEventListener) {
        eventBus.unSubscribe(onEvent)
    }
}
