/*
 * Connects a display player to its backend and keeps a local database in step with it.
 * setServerRegion builds the display and updater Retrofit clients from the stored region or from
 * standalone URLs. Most sync methods build RxJava chains that fetch configuration, playlists,
 * schedules, advertisements, campaign limits or media plans, save them through DataSyncManager or
 * the DAOs on DatabaseManager, and then send a LastSyncAck. resumePlayback builds one planner per
 * frame in plannerMap and starts a polling subscription per frame for media plans;
 * findFrameAdvertisement asks those planners which impression to show next. Impressions, download
 * statuses, screenshots and reference data go back to the server, and player-wide events go out
 * through the delegated event bus.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.api.controller.v1.data.ApplicationsInfo
import cloud.dorvitia.api.controller.v1.data.ServerRegion
import cloud.dorvitia.api.server.v1_2.RetrofitFactory
import cloud.dorvitia.api.server.v1_2.data.AuthPinBody
import cloud.dorvitia.api.server.v1_2.data.AuthPinResponse
import cloud.dorvitia.api.server.v1_2.data.DisplayAccessDetailData
import cloud.dorvitia.api.server.v1_2.data.DisplayConfig
import cloud.dorvitia.api.server.v1_2.data.DisplaySize
import cloud.dorvitia.api.server.v1_2.data.Frame
import cloud.dorvitia.api.server.v1_2.data.Position
import cloud.dorvitia.api.server.v1_2.data.ReferenceData
import cloud.dorvitia.api.server.v1_2.data.ServerCustomVariables
import cloud.dorvitia.api.server.v1_2.data.Tag
import cloud.dorvitia.api.thirdparty.UpdaterApi
import cloud.dorvitia.commonapi.DownloadFile
import cloud.dorvitia.commonapi.IEventBus
import cloud.dorvitia.commonapi.ISpatiaLiteConnection
import cloud.dorvitia.commonapi.RestartPlay
import cloud.dorvitia.commonapi.StartActivityEvent
import cloud.dorvitia.commonapi.StopAllServices
import cloud.dorvitia.commonapi.StopBroadcast
import cloud.dorvitia.commonapi.UpdateAdvertisementTime
import cloud.dorvitia.commonapi.UpdatedLibrary
import cloud.dorvitia.commonapi.constants.AdvertisementType
import cloud.dorvitia.commonapi.constants.DeviceType
import cloud.dorvitia.library.LibraryFactory
import cloud.dorvitia.library.api.DisplayAPI
import cloud.dorvitia.library.api.data.AdvertisementsIdForLoad
import cloud.dorvitia.library.api.data.DisplayCredentials
import cloud.dorvitia.library.api.data.DisplayPlaylistsInfo
import cloud.dorvitia.library.api.data.DownloadStatus
import cloud.dorvitia.library.api.data.DownloadStatusSendResult
import cloud.dorvitia.library.api.data.ImpressionScheduleList
import cloud.dorvitia.library.api.data.ImpressionsReport
import cloud.dorvitia.library.api.data.KeyValueData
import cloud.dorvitia.library.api.data.LastSyncAck
import cloud.dorvitia.library.api.data.MediaMetria
import cloud.dorvitia.library.api.data.MediaPlanResponse
import cloud.dorvitia.library.api.data.NextRecommendation
import cloud.dorvitia.library.api.data.RecommendationAdvList
import cloud.dorvitia.library.api.data.RecommendationShowError
import cloud.dorvitia.library.api.data.RecommendationShowSuccess
import cloud.dorvitia.library.api.data.TriggerAppFrameData
import cloud.dorvitia.library.decodedBaseName
import cloud.dorvitia.library.extensionWithDot
import cloud.dorvitia.library.model.AdvertisementLoadStatus
import cloud.dorvitia.library.model.FrameAdvertisementModel
import cloud.dorvitia.library.model.FrameModel
import cloud.dorvitia.library.model.ImpressionModel
import cloud.dorvitia.library.model.ReserveCotBBDOModel
import cloud.dorvitia.library.GeoPositionWrapper
import cloud.dorvitia.library.ScheduleFixedPlaylists
import cloud.dorvitia.library.PlaylistScheduleResolver
import cloud.dorvitia.library.GeoSettingsRepository
import cloud.dorvitia.library.core.DisplayController
import cloud.dorvitia.library.retry.RetryHandler
import cloud.dorvitia.library.utils.FileUtils
import cloud.dorvitia.library.utils.PlanningLogger
import cloud.dorvitia.library.utils.ProxyHelper
import cloud.dorvitia.planner.model.ResultAdType
import cloud.dorvitia.planner.scheduling.FixedPlaylistPlanner
import cloud.dorvitia.planner.scheduling.PlannerDataHolder
import cloud.dorvitia.planner.scheduling.RepeatablePlaylistPlanner
import cloud.dorvitia.planner.scheduling.ResettablePlanner
import cloud.dorvitia.utils.FileDownloader
import cloud.dorvitia.utils.FileRWUtils

import com.versioning.semver.SemanticVersion

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.slf4j.LoggerFactory

import retrofit2.Response

/**
 * Implements DisplayController and hands every IEventBus call to the eventBus argument, so each
 * sendEvent here reaches that bus. displayApi and updaterApi are lateinit and are set only in
 * setServerRegion. Every method that touches them therefore needs a region to have been set first,
 * either in init or by an explicit call; otherwise Kotlin throws
 * UninitializedPropertyAccessException.
 */
internal class DisplayManager(eventBus: IEventBus, internal val databaseManager: DatabaseManager,
        spatialProvider: ISpatiaLiteConnection, private val applicationsInfoFile: File,
        internal val dataSyncManager: DataSyncManager, private val otsManager: OtsManager) : IEventBus by eventBus, DisplayController {

	internal val logger = LoggerFactory.getLogger(this::class.java)
	internal var dateFormat = SimpleDateFormat("HH:mm:ss dd.MM.yyyy")
	/**
	 * File paths of media that have been handed out for download. startMediaDownloads reads and
	 * adds to this queue. registerMedia and removeDownloadingMediaInQueue take entries out, which
	 * can happen on the threads that report finished downloads, so the queue is a concurrent one.
	 */
	private val mediaDownloadQueue = ConcurrentLinkedQueue<String>()

	private lateinit var displayApi: DisplayAPI
	private lateinit var updaterApi: UpdaterApi
	private var geoSettingsRepository: GeoSettingsRepository

	/**
	 * Guards uploadImpressions against starting a second upload chain. It is cleared when the
	 * chain errors or completes, and also by clearAllData.
	 */
	internal val impressionUploadRunning = AtomicBoolean(false)
	/**
	 * One planner per frame id. resumePlayback rebuilds the map, and findFrameAdvertisement and
	 * getPlannerPlaylist read it.
	 */
	private var plannerMap = ConcurrentHashMap<Long, ResettablePlanner<GeoPositionWrapper>>()
	/**
	 * Per-frame media-plan polling subscriptions created by startPlanningUpdates. They are
	 * disposed in resumePlayback and clearAllData.
	 */
	private var plannerDisposables = ConcurrentHashMap<Long, Disposable>()
	/**
	 * Download progress keyed by "advertisementId_frameId", so advertisement 42 on frame 3 is
	 * stored under "42_3". startMediaDownloads, downloadFile and collectDownloadStatuses all write
	 * with the same key format.
	 */
	private val downloadStatuses = ConcurrentHashMap<String, DownloadStatus>()
	/**
	 * In-memory copy of the applications info JSON file. Null means it has not been read yet, the
	 * read failed, or clearAppInfoFile reset it.
	 */
	private var applicationsInfo: ApplicationsInfo? = null

	/**
	 * True for a frame while its fetched media plan is being written. startPlanningUpdates skips
	 * polling ticks for that frame until the flag goes back to false.
	 */
	private var planSavedFlags = ConcurrentHashMap<Long, Boolean>()

	/**
	 * The database is initialized before anything else reads it. The API clients are built here
	 * only when the applications info file already holds a region; otherwise they stay unset until
	 * setServerRegion is called.
	 */
	init {
		databaseManager.initialize()
		geoSettingsRepository = GeoSettingsRepository(spatialProvider)

		this.getServerRegion()?.let {
			setServerRegion(it)
		}
	}

	/**
	 * Despite the name, this returns the server base URL. The standalone serverUrl wins, then the
	 * region's backend URL; with neither, it returns an empty string.
	 */
	override fun getToken(): String {
		var serverUrl = LibraryFactory.standaloneData?.serverUrl
		if (serverUrl == null) {
			serverUrl = getServerRegion()?.urlBackend()?.toString() ?: return ""
		}
		// Drops the final character of the URL, such as a trailing slash.
		return serverUrl
				.substring(0, serverUrl.length - 1)
	}

	/**
	 * Only a 401 reply has any effect. Broadcasting and services are stopped first; then the local
	 * tables and the applications info file are wiped, and StartActivityEvent is sent last, once
	 * the credentials are gone. Other codes are ignored, and transport errors are only logged.
	 */
	override fun pingServer() {
		displayApi.ping()
				.subscribe({ r ->
					if (r.code() == 401) {
						sendEvent(StopBroadcast)
						sendEvent(StopAllServices)
						resetState()
						clearAppInfoFile()
						sendEvent(StartActivityEvent)
					}
				}, { t -> logger.error("Ping server: unexpected exception ", t) })
	}

	override fun closeGeoSettings() = geoSettingsRepository.closeConnection()

	/**
	 * Sends the stored configuration's lastUpdated so the server can compare it. The reply is
	 * passed through a ConfigSyncHandler built on this manager, which turns it into the triple the
	 * caller receives.
	 */
	override fun loadDisplayConfigAndFrames(): Observable<Triple<DisplayConfig?, List<Frame>, Int>> {
		return displayApi
				.getConfiguration(getDisplayConfig().lastUpdated)
				.switchMap(ConfigSyncHandler(this))
	}

	/**
	 * Deletes every row of each listed table, then clears the geo settings. A .dbVersion file
	 * beside the applications info file is rewritten with the current DB_VERSION, but only if it
	 * already exists. An exception stops the remaining deletes and is logged, not rethrown, so the
	 * tables after the failing one keep their rows.
	 */
	override fun resetState() {
		try {
			databaseManager.impressionPlaylistDao.deleteBuilder().delete()
			databaseManager.advertisementDao.deleteBuilder().delete()
			databaseManager.impressionDao.deleteBuilder().delete()
			databaseManager.sharedDao.deleteBuilder().delete()
			databaseManager.impressionLimitsDao.deleteBuilder().delete()
			databaseManager.playlistSlotDao.deleteBuilder().delete()
			databaseManager.campaignsDao.deleteBuilder().delete()
			databaseManager.impressionLimitsDao.deleteBuilder().delete()
			databaseManager.frameDao.deleteBuilder().delete()
			databaseManager.frameAdvertisementDao.deleteBuilder().delete()
			databaseManager.scheduleDataDao.deleteBuilder().delete()
			databaseManager.planningResultDao.deleteBuilder().delete()
			databaseManager.planningResultDao.deleteBuilder().delete()
			databaseManager.reserveCotBBDODao.deleteBuilder().delete()
			geoSettingsRepository.clearGeoSettings()

			val dbVersion = File(applicationsInfoFile.parentFile, ".dbVersion")
			if (dbVersion.exists()) {
				FileUtils.writeVersionToFile(dbVersion.absolutePath, DatabaseManager.DB_VERSION)
			}
		} catch (e: Exception) {
			logger.error("Unable clear all tables", e)
		}
	}

	/**
	 * Reads the configuration from the database on every call; nothing is cached here.
	 */
	override fun getDisplayConfig(): DisplayConfig = databaseManager.sharedDao.getConfigs()

	/**
	 * Writes the file only when it does not exist yet, so an existing file is never replaced. The
	 * in-memory applicationsInfo cache is not touched here.
	 */
	override fun setApplicationsInfo(applicationsInfo: ApplicationsInfo) {
		if (!applicationsInfoFile.exists()) {
			FileRWUtils.safeWriteJson(applicationsInfo, applicationsInfoFile)
		}
	}

	/**
	 * The file is renamed to its own path with "delete" appended before it is removed. The cached
	 * copy is cleared as well, so the next getApplicationsInfo call goes back to disk.
	 */
	override fun clearAppInfoFile() {
		if (applicationsInfoFile.exists()) {
			val deleteFile = File("" + applicationsInfoFile.absolutePath + "delete")
			applicationsInfoFile.renameTo(deleteFile)
			applicationsInfo = null
			deleteFile.delete()
		}
	}

	/**
	 * Asks for playlists changed since the stored playlist time. Only a 200 saves the body and
	 * acknowledges its lastUpdated in the playlist slot of LastSyncAck. Planners restart when
	 * restartPlanners is set and the reply is any 2xx, or any reply at all when resumeOnFailure is
	 * true. The response is always re-emitted unchanged.
	 */
	override fun loadPlaylist(restartPlanners: Boolean, isReconnect: Boolean, resumeOnFailure: Boolean): Observable<Response<DisplayPlaylistsInfo>> {
		return displayApi.getPlaylists(dataSyncManager.getPlaylistLastUpdateTime())
				.switchMap { r ->
					logger.debug("loadPlaylist response code {}", r.code())

					if (r.code() == 200) {
						val body = r.body()
						logger.debug("loadPlaylist body {}", body)
						dataSyncManager.saveDisplayPlaylists(body!!, isReconnect)
						buildLastSyncAck(LastSyncAck(body.lastUpdated))
					}

					if (r.isSuccessful || resumeOnFailure) {
						if (restartPlanners) {
							resumePlayback()
						}
					}

					Observable.just(r)
				}
	}

	override fun loadSchedule(restartPlanners: Boolean, isReconnect: Boolean): Observable<Response<ImpressionScheduleList>> {
		// A reconnect asks from 0, so the whole schedule list comes back instead of only the
		// changes.
		return displayApi.getSchedules(if (isReconnect) 0L else dataSyncManager.getScheduleLastUpdated())
				.switchMap { r ->
					if (r.isSuccessful) {
						logger.debug("get schedule response body {}", r.body())
						val scheduleList = r.body()!!
						dataSyncManager.saveImpressionSchedules(scheduleList)
						// When the saved schedules point at updated playlists, the playlist time
						// is reset to 0 and every playlist is reloaded before the schedule is
						// acknowledged.
						if (databaseManager.scheduleDataDao.isUpdatedPlaylists(scheduleList.list)) {
							dataSyncManager.setPlaylistLastUpdateTime(0)
							// blockingSubscribe holds this switchMap step until the playlist
							// reload finishes. That reload restarts planners and sends its own
							// acknowledgement. Its errors are only logged, so the schedule chain
							// continues either way.
							loadPlaylist(true, true).blockingSubscribe({ c ->
								logger.debug("loadPlaylist: result code={}", c.code())

							}, { t -> logger.error("loadPlaylist: ", t) })
						}

						// The schedule's lastUpdated goes in the second LastSyncAck slot; the
						// playlist slot stays null.
						buildLastSyncAck(LastSyncAck(null, scheduleList.lastUpdated))

						if (r.isSuccessful) {
							if (restartPlanners) {
								resumePlayback()
							}
						}
					}
					// A non-successful reply is passed on without saving anything or restarting
					// planners.
					Observable.just(r)
				}
	}

	/**
	 * Lazily parses the JSON file with FileRWUtils.gson, and use closes the reader. A missing file
	 * or an IO error returns null and leaves the cache null, so the next call tries the file
	 * again.
	 */
	override fun getApplicationsInfo(): ApplicationsInfo? {
		if (applicationsInfo == null) {
			applicationsInfo = try {
				FileReader(applicationsInfoFile).use { FileRWUtils.gson.fromJson(it, ApplicationsInfo::class.java) }
			} catch (e: FileNotFoundException) {
				FileRWUtils.log.info("File {} not present", applicationsInfoFile.absolutePath)
				null
			} catch (e: IOException) {
				FileRWUtils.log.error(e.message, e)
				null
			}
		}
		return applicationsInfo
	}

	/**
	 * Resets only in-memory state; database rows stay, and resetState is the method that wipes
	 * those. Disposing the subscriptions stops every frame's media-plan polling.
	 */
	override fun clearAllData() {
		applicationsInfo = null
		plannerMap.clear()
		plannerDisposables.values
				.forEach { disposable -> disposable.dispose() }
		plannerDisposables.clear()
		downloadStatuses.clear()
		impressionUploadRunning.set(false)
	}

	override fun getAdvertisementsCount(): Long {
		return databaseManager.advertisementDao.advertisementsCount()
	}

	/**
	 * Returns at once while an upload is in flight. Otherwise it loads the stored unuploaded
	 * impressions on the io scheduler. An empty list is filtered out, which completes the chain
	 * and clears the flag. ImpressionBatchBuilder produces pairs, and each pair's first value is
	 * posted in a report stamped with the current time. ImpressionsPostResultMapper maps each
	 * reply, and UploadResultHandler consumes every result.
	 */
	override fun uploadImpressions() {
		logger.debug("uploadImpression {}", impressionUploadRunning.get())
		if (impressionUploadRunning.get()) {
			return
		}

		impressionUploadRunning.set(true)
		Observable.fromCallable {
			databaseManager.impressionDao.getAllUnloadedImpression()
		}.filter {
			logger.debug("uploadImpression size {}", it.size)
			it.isNotEmpty()
		}.switchMap(ImpressionBatchBuilder)
				.switchMap { pair ->
					displayApi
							.postImpressions(ImpressionsReport(System.currentTimeMillis(), pair.first))
							.switchMap(ImpressionsPostResultMapper(pair))
				}.subscribeOn(Schedulers.io())
				.subscribe(
						UploadResultHandler(this),
						{ error: Throwable ->
							impressionUploadRunning.set(false)
							logger.error("uploadImpression: ", error)
						}, { impressionUploadRunning.set(false) }
				)
	}

	/**
	 * With all set, the whole queue is cleared and media is ignored.
	 */
	override fun removeDownloadingMediaInQueue(media: String, all: Boolean) {
		if (all) {
			logger.debug("removeDownloadingMediaInQueue all media")
			mediaDownloadQueue.clear()
			return
		}
		logger.debug("removeDownloadingMediaInQueue remove media by name {}", media)
		mediaDownloadQueue.remove(media)
	}

	/**
	 * Passes the current queue to getDownloadingFrameData, which returns the entries to start. For
	 * each entry with a non-empty path, it records a 0% status, queues the path and sends a
	 * DownloadFile event. The status label joins the decoded base name, the extension and the
	 * frame, so clip with .mp4 on frame 3 becomes "clip.mp4(frame3)". Entries with an empty path
	 * are skipped.
	 */
	override fun startMediaDownloads() {
		logger.debug("startDownloadMedia loaded queue data list: {}", mediaDownloadQueue.joinToString(";"))
		val downloadList = dataSyncManager.getDownloadingFrameData(mediaDownloadQueue)
		if (downloadList.isEmpty()) {
			return
		}

		logger.debug("Download start list data: {}", downloadList.joinToString(";"))
		for ((filePath, type, advertisementId, frameId) in downloadList) {
			if (filePath.isNotEmpty()) {
				downloadStatuses["${advertisementId}_${frameId}"] = DownloadStatus(
						advertisementId, 0, 0,
						"${filePath.decodedBaseName()}${filePath.extensionWithDot()}(frame${frameId})"
				)
				mediaDownloadQueue.add(filePath)
				sendEvent(DownloadFile(filePath, type, advertisementId, frameId))
				logger.debug("Download media={} type={}", filePath, type)
			}
		}
	}

	/**
	 * The impression is always stored. The campaign show counter is incremented only when
	 * campaignId is above 0 and frameId is 0 or more, so impressions with a campaign id of 0 or
	 * below leave the limits untouched.
	 */
	override fun saveImpression(impression: ImpressionModel,
			campaignId: Long) {

		val frameId = impression.frameId
		databaseManager.impressionDao.insertImpressions(impression)

		if (campaignId > 0 && frameId >= 0) {
			databaseManager.impressionLimitsDao.incrementShowCount(campaignId, frameId)
		}
	}

	/**
	 * Takes the media out of the download queue first, then records its final path, validity and
	 * size against that media name.
	 */
	override fun registerMedia(media: String, filePath: String,
			isValid: Boolean, contentLength: Long) {

		removeDownloadingMediaInQueue(media)
		databaseManager.frameAdvertisementDao.setDownloadingCompleteStatus(media, filePath,
				isValid, contentLength)
	}

	override fun getServerRegion(): ServerRegion? = getApplicationsInfo()?.region

	/**
	 * A standalone server or update URL overrides the matching region URL. Both clients share the
	 * player token, which is empty when no applications info exists, and the same proxy settings.
	 * Calls made after this go to the new endpoints.
	 */
	override fun setServerRegion(regionData: ServerRegion) {
		val playerToken = getApplicationsInfo()?.playerToken ?: ""

		val serverUrl = LibraryFactory.standaloneData?.serverUrl
				?: regionData.urlBackend().toString()
		val updaterUrl = LibraryFactory.standaloneData?.updateUrl
				?: regionData.urlUpdatesNew().toString()

		val retrofit = RetrofitFactory.create(serverUrl, playerToken, false, 30, false,
				ProxyHelper.createProxy(), ProxyHelper.createProxyAuthenticator())
		displayApi = retrofit.create(DisplayAPI::class.java)

		val retrofitForUpdate = RetrofitFactory.create(updaterUrl, playerToken, false, 30, false,
				ProxyHelper.createProxy(), ProxyHelper.createProxyAuthenticator())
		updaterApi = retrofitForUpdate.create(UpdaterApi::class.java)
	}

	override fun requestDisplayAccess(pin: String): Observable<Response<DisplayAccessDetailData>> {
		// The pin is sent inside DisplayCredentials together with a first value of 0.
		return displayApi.displayAuthWithDetailData(DisplayCredentials(0, pin))
	}

	@Synchronized
	override fun loadAdvertisementsOfServer(isFirst: Boolean) {
		// Written by the first stage and read by the third. If the check reply carries an empty
		// checksum, the third stage saves nothing.
		var checkSum = ""
		val loadTimeStart = System.currentTimeMillis()
		displayApi.checkAdvertisements(if (isFirst) {
			""
		} else {
			dataSyncManager.getAdvertisementCheckSum()
		})
				.switchMap { response ->
					logger.debug("advertisementsOfServer: checkAdvertisements result={}", response.code())
					if (response.code() == 200) {
						val checkAdvertisements = response.body()!!
						logger.debug("advertisementsOfServer: adv body {}", checkAdvertisements)
						checkSum = checkAdvertisements.checkSum
						val plannedAdvertisementIds = databaseManager.planningResultDao.getAdvIdArray(loadTimeStart)
						val newAdvertisementIds = checkAdvertisements.advertisements
								.map { it.id }
						// Keeps every advertisement the server lists plus every id the planning
						// results return for the load start time. Server ids [1, 2] and planned
						// ids [2, 5] give [1, 2, 5]; all other advertisements lose their rows,
						// frame links and media.
						val allIds = ArrayList<Long>().apply {
							addAll(newAdvertisementIds)
							addAll(plannedAdvertisementIds)
						}.distinct()
						logger.trace("advertisementsOfServer: No delete advertisements list {}", allIds.joinToString(";"))
						databaseManager.advertisementDao.getTypeAndFilePathNotInList(allIds)
								.forEach { model ->
									if (model.type != AdvertisementType.WEB_SITE.type && model.filePath != null) {
										logger.debug("advertisementsOfServer: delete file {} on storage", model.filePath!!)
										FileUtils.deleteRecursively(File(model.filePath!!))
									}
								}
						databaseManager.advertisementDao.deleteAdvertisementsExceptById(allIds)
						databaseManager.frameAdvertisementDao.deleteAdvertisementsExceptById(allIds)
						databaseManager.mediaDao.deleteOldMediaByAdvertisementId(allIds)

						// On a first load every listed id is fetched. Later loads fetch only the
						// advertisements that ChangedAdvertisementFilter picks when comparing them
						// with the stored check data.
						if (isFirst) {
							Observable.just(newAdvertisementIds)
						} else {
							// only advertisements changed since the local copy are loaded again
							val advertisementCheckData =
									databaseManager.advertisementDao.getAdvertisementsCheckDataList(newAdvertisementIds)
											.associateBy({ it.id }, { it })
							Observable.just(checkAdvertisements.advertisements
									.asSequence()
									.filter(ChangedAdvertisementFilter(advertisementCheckData))
									.map(AdvertisementIdMapper)
									.toList())
						}
					} else {
						Observable.empty()
					}
				}
				.switchMap {
					logger.debug("advertisementsOfServer: Download advertisements list {}", it.joinToString(";"))
					// AdvertisementLoadMapper pairs each reply with the requested id list, which
					// is unpacked in the next step.
					displayApi.loadAdvertisements(AdvertisementsIdForLoad(it))
							.map(AdvertisementLoadMapper(it))
				}
				.switchMap {
					val (advertisementsResponse, advertisementFetchList) = it
					logger.debug("advertisementsOfServer: loadAdvertisements result={}", advertisementsResponse.code())
					logger.trace("advertisementsOfServer: loadAdvertisements body={}", advertisementsResponse.body())

					// A 200 saves the advertisements, starts their media downloads and announces
					// the new update time. The checksum is stored only after that, so a failed
					// save leaves the old one in place. A 204 stores the checksum and acknowledges
					// without saving anything. Any other code stores nothing, so the next
					// non-first call sends the previous checksum again.
					if (advertisementsResponse.code() == 200 && checkSum.isNotEmpty()) {
						val advertisements = advertisementsResponse.body()!!
						val updateTime = dataSyncManager.saveAdvertisements(advertisements, loadTimeStart, advertisementFetchList)
						startMediaDownloads()
						sendEvent(UpdateAdvertisementTime(updateTime))

						databaseManager.sharedDao.setAdvertisementCheckSum(checkSum)

						buildLastSyncAck(LastSyncAck(null, null, null,
								databaseManager.advertisementDao.getMaxLastChangedValue(), checkSum))
					} else if (advertisementsResponse.code() == 204 && checkSum.isNotEmpty()) {
						// have a no update
						databaseManager.sharedDao.setAdvertisementCheckSum(checkSum)
						buildLastSyncAck(LastSyncAck(null, null, null,
								databaseManager.advertisementDao.getMaxLastChangedValue(), checkSum))
					}
					Observable.just(advertisementsResponse)

				}.subscribe({
					logger.debug("advertisementsOfServer: success")

					deleteUnusedCampaigns()
					resetPlanners()
					loadCampaignsLimit(true)
				}, { error: Throwable ->
					logger.error("advertisementsOfServer: ", error)
				})
	}

	/**
	 * Keeps only the campaigns and impression limits whose campaign id is referenced by a stored
	 * advertisement. When no advertisement references a campaign, the list is empty and nothing is
	 * deleted. The work runs on the io scheduler.
	 */
	private fun deleteUnusedCampaigns() {
		Observable.just(databaseManager.advertisementDao.loadCampaignsIds())
				.switchMap { campaignsIdList ->
					if (campaignsIdList.isNotEmpty()) {
						val deleteCampaigns = databaseManager.campaignsDao.deleteBuilder()
						deleteCampaigns.where().notIn("id", campaignsIdList)
						deleteCampaigns.delete()

						val deleteFrameCampaigns = databaseManager.impressionLimitsDao.deleteBuilder()
						deleteFrameCampaigns.where().notIn("campaignId", campaignsIdList)
						deleteFrameCampaigns.delete()
					}
					Observable.just(campaignsIdList)
				}
				.subscribeOn(Schedulers.io())
				.subscribe({ logger.debug("Delete campaigns except: {}", it) },
						{ logger.error("Could not delete unused campaigns") })
	}

	override fun openGeoSettings() = geoSettingsRepository.openConnection()

	override fun getAdvertisementUpdateTime(): String {
		return databaseManager.sharedDao.getAdvertisementUpdateTimeInStr()
	}

	/**
	 * Normalizes a pre-release suffix to a dotted form before SemanticVersion parses it;
	 * "1.2.3-rc7" becomes "1.2.3-rc.7". A match without both a suffix and a trailing number, such
	 * as "1.2.3", is passed on as matched. The last core group takes one digit only, so "1.2.10"
	 * does not match and is passed on unchanged.
	 */
	private fun parseVersion(version: String): SemanticVersion {
		val constraint = Regex("^([\\d]+\\.[\\d]+\\.[\\d])(-[a-z]*)?[.]?([\\d]*)?$")
		val resultMatch = constraint.matchEntire(version)?.groupValues

		if (resultMatch != null) {
			if (resultMatch[2].isNotEmpty() && resultMatch[3].isNotEmpty()) {
				val correctVersion = "" + resultMatch[1] + resultMatch[2] + '.' + resultMatch[3]
				return SemanticVersion(correctVersion)
			}

			return SemanticVersion(resultMatch[0])
		}

		return SemanticVersion(version)
	}

	/**
	 * Looks up the updater entry for playerCommonApiVersion and compares the fixed local version
	 * with it. Only a server version that compares as newer (-1) starts a download, into
	 * "libraryNew.download" beside the current library; any old copy of that file is deleted
	 * first. A missing entry, an up-to-date version or an unsuccessful reply is thrown as
	 * IllegalStateException and logged at debug level. Any other exception is logged as an error.
	 */
	override fun checkLibraryUpdate() {
		logger.debug("Update Library")
		updaterApi
				.checkApplicationsVersions()
				.switchMap { libraryResponse ->
					logger.trace("Url {}", libraryResponse.raw().networkResponse()!!.request().url())
					logger.trace("Check library version code={}", libraryResponse.code())
					if (libraryResponse.isSuccessful) {
						val libraryNew = libraryResponse.body()!!.libraryNew
						if (!libraryNew.containsKey(LibraryFactory.playerCommonApiVersion)) {
							throw IllegalStateException("Library for version ${LibraryFactory.playerCommonApiVersion} not found")
						}
						val libraryVersion = libraryNew[LibraryFactory.playerCommonApiVersion]!!
						logger.debug("Check library body={}", libraryVersion)

						val localVersion = parseVersion("8.2.0")
						val serverVersion = parseVersion(libraryVersion.version)
						val compareResult = localVersion.compareWith(serverVersion)
						logger.debug("Compare result {} {} {}", localVersion.originalValue(),
								when (compareResult) {
									0 -> "="
									-1 -> "<"
									else -> ">"
								}, serverVersion.originalValue())
						if (compareResult == -1) {
							// Android devices take the android URL from the entry; every other
							// device type takes the java one.
							val newVersionUrl = if (LibraryFactory.deviceType == DeviceType.ANDROID) {
								libraryVersion.android
							} else {
								libraryVersion.java
							}
							val url = URL(newVersionUrl)
							val filePath = LibraryFactory.libraryFile
							val newLibraryFile = File(filePath.parent, "libraryNew.download")

							if (newLibraryFile.exists()) {
								newLibraryFile.delete()
							}
							val downloader = FileDownloader("${url}/", ProxyHelper.createProxy(),
									ProxyHelper.createProxyAuthenticator(), Schedulers.computation(), Schedulers.single())
							return@switchMap downloader.download(url.path, newLibraryFile, Consumer { })
						} else
							throw IllegalStateException("You library in actual version")
					} else
						throw IllegalStateException("Response error")
				}
				.subscribe({
					logger.debug("Library is downloaded file path={}", it.absolutePath)
					// The download is renamed to "libraryNew.jar", and nothing else happens if
					// that rename fails. On Android, when the old library exists and can be
					// deleted, the new jar is moved into its place. Otherwise it stays beside the
					// old one. UpdatedLibrary is sent in both cases.
					val newLibraryFile = File(it.parent, "libraryNew.jar")
					if (it.renameTo(newLibraryFile)) {
						if (LibraryFactory.deviceType == DeviceType.ANDROID && LibraryFactory.libraryFile.exists()
								&& LibraryFactory.libraryFile.delete()) {
							newLibraryFile.renameTo(LibraryFactory.libraryFile)
							sendEvent(UpdatedLibrary)
						} else {
							sendEvent(UpdatedLibrary)
						}
					}
				}, {
					if (it !is IllegalStateException) {
						logger.error("Unable check update library", it)
					} else
						logger.debug("Library update message {}", it.message)
				})
	}

	/**
	 * Throws away all planners, polling subscriptions and save flags, then rebuilds them for each
	 * frame stored in the database. Polling starts for every frame, but a frame without schedule
	 * data gets no planner, so findFrameAdvertisement answers it with a 3-second wait. A repeat
	 * type of "no_repeat" gets the fixed planner; any other value gets the repeatable one.
	 * RestartPlay is sent after all frames are done.
	 */
	@Synchronized
	override fun resumePlayback() {
		logger.debug("createPlaners")
		plannerMap.clear()
		plannerDisposables.values
				.forEach { disposable -> disposable.dispose() }
		plannerDisposables.clear()
		planSavedFlags.clear()
		for (model in frames) {

			startPlanningUpdates(model.frameId)

			val scheduleData = databaseManager.scheduleDataDao.getScheduleData(model.frameId) ?: continue

			plannerMap[model.frameId] = when (scheduleData.scheduleRepeatType) {
				"no_repeat" -> {
					logger.debug("Creating fixed schedule planner")
					val playlistScheduleResolver =
							ScheduleFixedPlaylists(geoSettingsRepository, databaseManager, scheduleData, model.frameId, this)
					FixedPlaylistPlanner(model.frameId, playlistScheduleResolver, PlannerDataHolder())
				}
				else -> {
					logger.debug("Creating repeatable schedule planner")
					val scheduleResolver =
							PlaylistScheduleResolver(geoSettingsRepository, databaseManager, scheduleData, model.frameId, this)
					RepeatablePlaylistPlanner(model.frameId, scheduleResolver, PlannerDataHolder())
				}
			}
		}
		sendEvent(RestartPlay())
	}

	/**
	 * Resets the existing planners in place; unlike resumePlayback, it neither rebuilds them nor
	 * touches polling.
	 */
	private fun resetPlanners() {
		plannerMap.values
				.forEach { planner -> planner?.reset() }
	}

	override fun getDisplaySize(frameId: Long): DisplaySize {
		return databaseManager.frameDao.getFrameSizeById(frameId)
	}

	/**
	 * Returns taskId paired with the duration in milliseconds to show and the model to show. A
	 * frame without a planner gets 3000 ms and no model, telling the caller to ask again later.
	 */
	override fun findFrameAdvertisement(taskId: Long, deadline: Long, position: Position?,
			frameId: Long, debug: Boolean): Pair<Long, Pair<Long, FrameAdvertisementModel?>> {
		val planner = plannerMap[frameId]
		if (planner == null) {
			logger.debug("Planner is null")
			return Pair(taskId, Pair(TimeUnit.SECONDS.toMillis(3), null))
		}

		val gpsPosition = if (position !== null) {
			GeoPositionWrapper(position)
		} else {
			null
		}

		val displaySize = databaseManager.frameDao.getFrameSizeById(frameId)

		val impression = planner.nextImpression(deadline, gpsPosition, debug)
		logger.info("Next impression type {} advId {} duration {} programmaticProvider {}", impression.type,
				impression.id, impression.duration, impression.programmaticProvider)
		val impressionCached: FrameAdvertisementModel?
		when (impression.type) {
			ResultAdType.blackScreen -> {
				impressionCached = null
			}

			ResultAdType.programmatic -> {
				impressionCached = FrameAdvertisementModel().apply {
					type = ResultAdType.programmatic.name
					durationInMsc = impression.duration
					width = displaySize.width
					height = displaySize.height
					advertisementId = impression.id
					this.frameId = frameId
					campaignId = impression.campaignId
					programmaticProvider = impression.programmaticProvider
					// nameUUIDFromBytes is deterministic, so the current time in the input is what
					// keeps ids for the same frame and advertisement apart.
					uuid = UUID.nameUUIDFromBytes(("" + frameId + System.currentTimeMillis() + "ad" + impression.id)
							.toByteArray()).toString()
				}
			}
			else -> {
				impressionCached =
						databaseManager.frameAdvertisementDao.getFrameAdvertisementWithMetaDataById(impression.id,
								frameId)
			}
		}
		logger.debug("getImpression ad {}", impressionCached.toString())
		// Whenever no model was found, including blackScreen, the "error_no_content.jpg" picture
		// is used if it exists in the image directory. It is given advertisement id -1 and the
		// planner's duration. Without that file the model is null, but the duration is still
		// returned.
		return if (impressionCached == null) {
			val errorAdv: FrameAdvertisementModel? =
					File(LibraryFactory.imageDirectory.absolutePath, "error_no_content.jpg")
							.takeIf { it.exists() }
							?.run {
								FrameAdvertisementModel().apply {
									this.frameId = frameId
									type = "picture"
									advertisementId = -1L
									filePath = absolutePath
									isValid = true
									isLoaded = true
									width = displaySize.width
									height = displaySize.height
									this.durationInMsc = impression.duration
									uuid = UUID.nameUUIDFromBytes(("" + frameId + System.currentTimeMillis() + "ad-1").toByteArray())
											.toString()
								}
							}
			Pair(taskId, Pair(impression.duration, errorAdv))
		} else {
			if (impressionCached.type == ResultAdType.programmatic.name) {
				Pair(taskId, Pair(impression.duration, impressionCached))
			} else {
				Pair(taskId, Pair(impression.duration, impressionCached))
			}
		}
	}

	/**
	 * true fetches all limits from timestamp 0; false fetches only those changed since the stored
	 * limits time. Limits are saved only on a 200 reply, and the work runs on the io scheduler.
	 */
	override fun loadCampaignsLimit(skipFirstSync: Boolean) {
		val minimalLimitTimestamp = if (skipFirstSync) 0L else databaseManager.sharedDao.getLimitsLastUpdated()
		displayApi.getCampaignsLimit(minimalLimitTimestamp)
				.subscribeOn(Schedulers.io())
				.switchMap {
					if (it.isSuccessful && it.code() == 200) {
						val body = it.body()!!
						dataSyncManager.saveImpressionLimits(body)
						Observable.just(body)
					} else Observable.empty()
				}.subscribe({ logger.debug("Campaigns limits successfully updated") },
						{ t: Throwable -> logger.error("Unable to load or save campaigns limit", t) })
	}

	/**
	 * Attaches OTS metric data for the frame when otsManager has some, and sends 0 when otsCount
	 * is null. RecommendationLoader turns the reply into the pairs returned here, using
	 * useFallback.
	 */
	override fun getRecommendations(frameId: Long, duration: Long, timeStamp: Long,
			advertisementId: Long, otsCount: Long?,
			useFallback: Boolean): Observable<Pair<List<Pair<Long, FrameAdvertisementModel?>>, RecommendationAdvList?>> {
		logger.debug("Get recommendations for frame {} with duration {}. Start time {} for adv {} ",
				frameId, duration, timeStamp, advertisementId)
		val metria = otsManager.getMetricData(frameId)?.run {
			MediaMetria(count, macAddresses, peoples)
		}

		return displayApi.getRecommendationSystemAdv(NextRecommendation(
				duration,
				frameId,
				timeStamp,
				advertisementId,
				otsCount ?: 0,
				metria))
				.switchMap(RecommendationLoader(this,
						frameId, duration,
						advertisementId,
						useFallback))
	}

	override fun reportRecommendationError(recommendationShowError: RecommendationShowError) {
		displayApi.recommendationAdvertisementsShowError(recommendationShowError)
				.subscribe({ logger.debug("Recommendation show error result code {}", it.code()) },
						{ t: Throwable -> logger.error("Unable send recommendation onShow result", t) })
	}

	override fun sendPlaylistUpdate(frameId: Long, advertisementId: Long, counts: List<String>,
			reqId: String,
			recommendationType: String) {
		displayApi.recommendationAdvertisementsShowSuccess(
				RecommendationShowSuccess(
						frameId,
						advertisementId,
						recommendationType,
						counts,
						reqId))
				.subscribe({ logger.debug("Recommendation show success result code {}", it.code()) },
						{ t: Throwable -> logger.error("Unable send recommendation show result", t) })
	}

	/**
	 * Changes the caller's object before sending it: libraryVersion is set to the fixed version
	 * string and time to the current time.
	 */
	override fun setReferenceData(referenceData: ReferenceData) {
		logger.debug("referenceData object {}", referenceData)
		displayApi.sendReferenceData(
				referenceData.apply {
					libraryVersion = "8.2.0"
					time = System.currentTimeMillis()
				})
				.subscribeOn(Schedulers.io())
				.subscribe({
					logger.debug("Send Device data result code {}", it.code())
					if (it.isSuccessful) {
						logger.debug("Device date send to server")
					} else {
						logger.error("Unable send device data to server", it.errorBody()!!.string())
					}
				}) { t: Throwable -> logger.error("Unable send device data to server", t) }
	}

	/**
	 * Each read queries the database again, so callers that loop over frames see a fresh list.
	 */
	override val frames: List<FrameModel> get() = databaseManager.frameDao.getAllFrames()

	/**
	 * Without a screenshot, a plain-text "error" part with no file name is sent instead of a JPEG.
	 * The file is deleted only after the call emits a result; on an error the file is kept.
	 */
	override fun sendScreenshot(screenshot: File?) {
		logger.debug("send screenshot file {}", screenshot?.absolutePath)

		val requestBody = if (screenshot == null) {
			RequestBody.create(MediaType.parse("text/plain"), "error")
		} else {
			RequestBody.create(MediaType.parse("image/jpeg"), screenshot)
		}
		val imageRequestBody = MultipartBody.Part.createFormData("file", screenshot?.name,
				requestBody)
		displayApi.sendScreenshot(imageRequestBody).subscribe(
				{ t ->
					logger.debug("send screenshot result={}", t)
					screenshot?.delete()
				}, { error: Throwable -> logger.error("Unable send screenshot", error) }
		)
	}

	override fun deleteUploadedImpressions() {
		logger.debug("deleteUploadedImpressions")
		databaseManager.impressionDao.deleteUploadedImpressions()
	}

	/**
	 * Progress callback. It replaces the status for the same advertisement and frame key that
	 * startMediaDownloads set to 0%.
	 */
	override fun downloadFile(fileName: String, fileSize: Long, event: DownloadFile, downloadPercent: Int) {
		downloadStatuses["${event.advertisementId}_${event.frameId}"] = DownloadStatus(
				event.advertisementId,
				downloadPercent,
				fileSize,
				"$fileName(frame${event.frameId})")
	}

	/**
	 * Builds one status for each unloaded advertisement, reusing any status already in the map.
	 * Otherwise: with no URL (null or the text "null") and loaded, it is 100% with the content
	 * length and the file name, or "unknown"; not loaded, it is 0%. With a URL it is 100% with
	 * size 0 and the URL as the label. New statuses are cached in the map. Every loaded frame
	 * advertisement is then added at 100%, distinct drops equal entries, and the stored checksum
	 * is attached.
	 */
	private fun collectDownloadStatuses(list: List<AdvertisementLoadStatus>): Observable<DownloadStatusSendResult> {
		val statusList = mutableListOf<DownloadStatus>()

		list.forEach { advertisement ->
            advertisement.apply {
                val indexKey = "${advertisementId}_${frameId}"
                val downloadStatus = downloadStatuses[indexKey]
                if (downloadStatus == null) {
                    val (downloadPercent, fileSize, videoName) =
                            if (url == null || url == "null") {
                                if (isLoaded) {
                                    Triple(100, contentLength,
                                            if (filePath == null || filePath.isEmpty() || filePath == "null")
                                                "unknown(frame${frameId})"
                                                else File(filePath!!)
                                                        .run { "${this.name}(frame${frameId})" }
                                    )
                                } else {
                                    Triple(0, 0L, "unknown(frame${frameId})")
                                }
                            } else {
                                Triple(100, 0L, "${url}(frame${frameId})")
                            }

                    val newStatus = DownloadStatus(advertisementId,
                            downloadPercent,
                            fileSize,
                            videoName)
                    statusList.add(newStatus)
                    downloadStatuses[indexKey] = newStatus
                } else {
                    statusList.add(downloadStatus)
                }
            }
		}

		val loadedAdvertisements: List<DownloadStatus> =
				databaseManager.frameAdvertisementDao.getAllLoadedFrameAdvertisements()
						.map {
							DownloadStatus(it.advertisementId, 100, it.contentLength,
									if (it.type == AdvertisementType.WEB_SITE.type) {
										"${it.url ?: "unknown"}(frame${it.frameId})"
									} else {
										val videoName = File(it.filePath ?: "unknown").name
										"$videoName(frame${it.frameId})"
									})
						}

		statusList.addAll(loadedAdvertisements)

		return Observable.fromCallable {
			DownloadStatusSendResult(dataSyncManager.getAdvertisementCheckSum(),
					statusList.distinct())
		}
	}

	/**
	 * Nothing is sent when no advertisement is unloaded or the collected list is empty. Only a 202
	 * reply counts as accepted. Then the keys of every status at 100% or more, in
	 * "advertisementId_frameId" form, are passed to saveLoadedInfo.
	 */
	override fun sendDownloadStatuses() {
		Observable.fromCallable {
			databaseManager.frameAdvertisementDao.getUnloadedAdvertisement()
		}.subscribeOn(Schedulers.io()).filter {
			logger.debug("Unloaded adv list {}", it)
			it.isNotEmpty()
		}.switchMap {
			collectDownloadStatuses(it)
		}.switchMap {
			logger.debug("Send result {}", it)
			if (it.statuses.isEmpty()) {
				Observable.empty()
			} else {
				displayApi.sendDownloadStatusData(it)
			}
		}.subscribe({
			logger.debug("Send download status result code {}", it.code())
			if (it.code() == 202) {
				dataSyncManager.saveLoadedInfo(
						downloadStatuses.filterValues { status -> status.downloadPercent >= 100 }.keys)
			}
		},
				{ logger.error("Unable send download data", it) })
	}

	/**
	 * When setServerRecommendation is true, ack is ignored and a full acknowledgement is rebuilt
	 * from stored values. RetryHandler, built with 3 and 10000, decides whether a failed send is
	 * subscribed again. Each failure is logged by doOnError before that decision.
	 */
	override fun buildLastSyncAck(ack: LastSyncAck, setServerRecommendation: Boolean) {
		createLastSyncAck(setServerRecommendation, ack)
				.subscribeOn(Schedulers.io())
				.switchMap { displayApi.sendLastSyncAck(it) }
				.doOnError { logger.error("Send last ack error") }
				.retryWhen(RetryHandler(3, 10000))
				.subscribe({
					logger.debug("Send  sendLastSyncAck result code {}", it.code())
				}) {
					logger.error("Unable sendLastSyncAck data", it)
				}
	}

	/**
	 * fromCallable postpones the database reads until subscription, so they run on the io
	 * scheduler chosen by buildLastSyncAck. The slot order is playlist time, schedule time,
	 * configuration time, newest advertisement change and checksum, the same order the other
	 * callers fill.
	 */
	private fun createLastSyncAck(setServerRecommendation: Boolean, ack: LastSyncAck): Observable<LastSyncAck> {
		return Observable.fromCallable {
			if (setServerRecommendation) {
				val configLastLoad = getDisplayConfig().lastUpdated
				LastSyncAck(
						dataSyncManager.getPlaylistLastUpdateTime(),
						databaseManager.sharedDao.getScheduleLastUpdated(),
						configLastLoad,
						databaseManager.advertisementDao.getMaxLastChangedValue(),
						dataSyncManager.getAdvertisementCheckSum()
				)
			} else {
				ack
			}
		}
	}

	override fun sendPosition(position: Position): Observable<Response<ResponseBody>> {
		return displayApi.sendLastPosition(position)
	}

	/**
	 * The first tick comes 5 seconds after subscribing and later ticks every 50 seconds, on the io
	 * scheduler. Each tick asks for the plan since the frame's stored generation timestamp and
	 * keeps only replies PlanResponseChecker accepts. Because of switchMap, a new tick cancels a
	 * request still in flight. The entry for the frame in plannerDisposables is overwritten.
	 */
	private fun startPlanningUpdates(frameId: Long) {
		plannerDisposables[frameId] = Observable.interval(5, 50, TimeUnit.SECONDS, Schedulers.io())
				// skip the tick while the previous plan is still being saved
				.filter {
					val saved = planSavedFlags[frameId]
					PlanningLogger.logCheckPlanningData(saved, frameId)
					!(saved ?: false)
				}
				.switchMap {
					val timestampPrev = databaseManager.sharedDao.getGenTimestamp(frameId)
					logger.debug("get planning for frame = {} with timestamp {}", frameId, timestampPrev)
					displayApi.getMediaPlanData(
							frameId,
							timestampPrev)
				}
				.filter(PlanResponseChecker(frameId))
				.switchMap {
					// The flag is true only while the plan is saved. If saving throws, doOnError
					// sets it back to false so later ticks are not skipped.
					planSavedFlags[frameId] = true
					val data = it.body() as MediaPlanResponse
					PlanningLogger.savePlanningResult(frameId, data)
					dataSyncManager.savePlanningResults(data, frameId)
					planSavedFlags[frameId] = false
					Observable.just(it.code())
				}
				.doOnError {
					planSavedFlags[frameId] = false
					logger.error("Unable get planning data for frame=$frameId", it)
				}
				.retry()
				.subscribe({
					logger.debug("Get planning data  for frame={} complete. (isSaved now={})",
							frameId, planSavedFlags[frameId])
				}, {
					logger.error("Unable get planning data for frame=$frameId", it)
				})
	}

	/**
	 * Works only for advertisements the DAO reports as not programmatic; otherwise the chain
	 * completes silently. It loads that single id, and an unsuccessful reply is dropped. When
	 * finalOtherRecommendationLoad is set, the frame advertisement is marked file-not-found before
	 * the fresh data is saved. Saving uses the current time as load time and is followed by media
	 * downloads.
	 */
	override fun hardLoadAdvertisements(advertisementId: Long, finalOtherRecommendationLoad: Boolean) {
		Observable.fromCallable {
			databaseManager.advertisementDao.isNotProgrammatic(advertisementId)
		}.filter {
			logger.debug("Hard load advertisement type isNotProgrammatic = {}", it)
			it
		}.switchMap {
			displayApi.loadAllAdvertisements(AdvertisementsIdForLoad(listOf(advertisementId)))
		}.filter {
			logger.debug("Hard load advertisement with id {} result code {}", advertisementId,
					it.code())
			it.isSuccessful
		}.switchMap {
			val advertisements = it.body()
			logger.debug("Hard load advertisement({}) body {}", advertisementId, advertisements)
			if (finalOtherRecommendationLoad) {
				databaseManager.frameAdvertisementDao.setFileNotFound(advertisementId)
			}
			dataSyncManager.saveAdvertisements(advertisements!!,
					System.currentTimeMillis(), listOf(advertisementId))
			startMediaDownloads()
			Observable.just(it.code())
		}.subscribe(
				{
				},
				{ t ->
					logger.error("Hard load advertisement with id {} error", advertisementId, t)
				}
		)
	}

	override fun findAdvertisement(advertisementId: Long, frameId: Long,
			getAdv: Boolean, type: String?): Pair<Long, FrameAdvertisementModel>? {
		return databaseManager.frameAdvertisementDao
				.getFrameAdvertisementWithMetaDataById(advertisementId, frameId, getAdv, type)
	}

	/**
	 * Returns null when the frame has no planner, for example before resumePlayback or for a frame
	 * without schedule data.
	 */
	override fun getPlannerPlaylist(frameId: Long) = plannerMap[frameId]?.let { planner -> planner.playlist() }

	/**
	 * Asks for the reserve playlist changed since the stored time and acts only on a 200 reply.
	 * The new lastUpdated is stored in onNext, after the body has been saved, so a failed save
	 * leaves the old time and the same data is requested again.
	 */
	override fun loadReserveCotPlaylist() {
		displayApi.getBBDOReservePlaylist(dataSyncManager.getReserveCotBBDOLastUpdated())
				.filter {
					logger.debug("Reserve cot playlist result code={}", it.code())
					it.code() == 200
				}
				.flatMap {
					val body = it.body()!!
					logger.debug("Reserve cot playlist {}", body)
					dataSyncManager.saveReserveCotBBDO(body)
					Observable.just(body.lastUpdated)
				}
				.subscribe(
						{
							dataSyncManager.setReserveCotBBDOLastUpdated(it)
						},
						{ t -> logger.error("Unable save bbdo reserve playlist", t) }
				)
	}

	override fun reserveCot(frameId: Long, created: Long): ReserveCotBBDOModel? {
		return databaseManager.reserveCotBBDODao.getReserveAdvertisements(frameId, created)
	}

	override fun getTags(campaignId: Long): List<Tag> = databaseManager.campaignsDao.getCampaignCategories(campaignId)

	override fun saveKeyValues(dataMap: List<KeyValueData>, uuid: String) {
		databaseManager.webVariablesDao.saveWebVariables(dataMap, uuid)
	}

	override fun getCustomVariables(advertisementId: Long, frameId: Long): List<ServerCustomVariables>? =
			databaseManager.advertisementVariablesDao.getVariables(advertisementId, frameId)

	/**
	 * A filesKeepAlive of 0 or less returns -1. Otherwise the value is treated as days, so 7 gives
	 * 604800000 ms. The configuration is read from the database twice.
	 */
	override fun getFilesKeepAliveMillis(): Long {
		return if (getDisplayConfig().playerSettings.filesKeepAlive <= 0) -1
		else {
			TimeUnit.DAYS.toMillis(getDisplayConfig().playerSettings.filesKeepAlive.toLong())
		}
	}

	override fun requestAuthPin(): Observable<Response<AuthPinResponse>> {
		// Each pin reply passes through AuthPinSaver, which is given the applications info file.
		return displayApi.getPin()
				.flatMap(AuthPinSaver(applicationsInfoFile))
	}

	override fun submitAuthPin(pinBody: AuthPinBody): Observable<Response<DisplayAccessDetailData>> {
		// Calls the server's token endpoint with the pin body, which is unrelated to this class's
		// getToken.
		return displayApi.getToken(pinBody)
	}

	override fun getTriggerFrames(): List<TriggerAppFrameData> {
		// Collects the advertisement list for every frame id stored locally.
		val ids = databaseManager.frameDao.getFramesIds()
		return databaseManager.frameAdvertisementDao.getAdvertisementList(ids)
	}
}
