/*
 * Stores data fetched from the server in the local database and keeps snapshot copies of the
 * tables it rewrites, so they can be put back later. Each save method maps server objects into
 * model objects and hands them to DAOs reached through databaseManager. It then records a
 * last-updated value in sharedDao, which is written only after the DAO calls before it have
 * returned. Each backup method copies a group of tables into *_temp tables, and the matching
 * restore method empties the live tables and refills them from those copies, so a restore needs
 * its backup to have run first. Geo settings go through a SpatiaLite-backed repository rather than
 * advertisementDao.executeRaw, and most writers are @Synchronized on this instance, so two of them
 * never run at once.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.api.server.v1_2.data.DisplayConfig
import cloud.dorvitia.api.server.v1_2.data.Frame
import cloud.dorvitia.api.server.v1_2.data.ServerCustomVariables
import cloud.dorvitia.commonapi.ISpatiaLiteConnection
import cloud.dorvitia.commonapi.constants.AdvertisementType
import cloud.dorvitia.library.GeoSettingsRepository
import cloud.dorvitia.library.RepeatPeriod
import cloud.dorvitia.library.api.data.AdvertisementsNew
import cloud.dorvitia.library.api.data.CampaignsLimitResponse
import cloud.dorvitia.library.api.data.DisplayPlaylistsInfo
import cloud.dorvitia.library.api.data.GeoSettings
import cloud.dorvitia.library.api.data.ImpressionSchedule
import cloud.dorvitia.library.api.data.ImpressionScheduleList
import cloud.dorvitia.library.api.data.MediaPlanResponse
import cloud.dorvitia.library.api.data.ReserveCotBBDO
import cloud.dorvitia.library.model.AdvertisementModel
import cloud.dorvitia.library.model.CampaignModel
import cloud.dorvitia.library.model.CampaignStrategy
import cloud.dorvitia.library.model.CotTimeSettingsModel
import cloud.dorvitia.library.model.DownloadingAdvertisementFrameData
import cloud.dorvitia.library.model.FileModel
import cloud.dorvitia.library.model.FrameAdvertisementModel
import cloud.dorvitia.library.model.FrameDTO
import cloud.dorvitia.library.model.FrameModel
import cloud.dorvitia.library.model.ImpressionPlaylistsModel
import cloud.dorvitia.library.model.ImpressionType
import cloud.dorvitia.library.model.MediaAdvFrameModel
import cloud.dorvitia.library.model.MediaModel
import cloud.dorvitia.library.model.PlanningResultModel
import cloud.dorvitia.library.model.PlaylistScheduleModel
import cloud.dorvitia.library.model.PlaylistSlotModel
import cloud.dorvitia.library.model.PlaylistSlotModelType
import cloud.dorvitia.library.model.ReserveCotBBDOModel
import cloud.dorvitia.library.model.ScheduleDataModel
import cloud.dorvitia.library.model.TimeSettingsModel

import java.io.File
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

import org.slf4j.LoggerFactory

/**
 * spatiaLiteConnection is not kept as a property; it is used only to build geoSettingsRepository,
 * while every other table is reached through databaseManager.
 */
class DataSyncManager(private val databaseManager: DatabaseManager, spatiaLiteConnection: ISpatiaLiteConnection) {

    companion object {
        /**
         * Declared inside the companion object, so this::class.java resolves to the companion's
         * class, and that class names the logger; dropTempTables is its only user.
         */
        private val logger = LoggerFactory.getLogger(this::class.java)
    }

    /**
     * Pattern puts the time of day first, then day, month and four-digit year; saveAdvertisements
     * formats the current time with it for the string it stores and returns.
     */
    private var dateFormat = SimpleDateFormat("HH:mm:ss dd.MM.yyyy")
    /**
     * Created once per manager, and used for the geo_settings snapshot copies and for inserting
     * geo polygons in saveTimeSettingsAndOptions.
     */
    private val geoSettingsRepository = GeoSettingsRepository(spatiaLiteConnection)

    /**
     * Token reads and writes are keyed by user id and go straight to sharedDao, with no caching
     * here.
     */
    fun getUserAuthToken(userId: Long) = databaseManager.sharedDao.getUserAuthenticationToken(userId)

    fun saveUserAuthToken(userId: Long, value: String) =
            databaseManager.sharedDao.saveUserAuthenticationToken(userId, value)

    /**
     * Holds the lastUpdated value that saveDisplayPlaylists stores after a successful playlist
     * save.
     */
    fun getPlaylistLastUpdateTime() = databaseManager.sharedDao.getPlaylistLastUpdateTimeSync()

    fun setPlaylistLastUpdateTime(value: Long) {
        databaseManager.sharedDao.setPlaylistLastUpdateTimeSync(value)
    }

    /**
     * Holds the lastUpdated value written at the end of saveImpressionSchedules.
     */
    fun getScheduleLastUpdated() = databaseManager.sharedDao.getScheduleLastUpdated()

    /**
     * Read side of setAdvertisementCheckSum; the value is stored as given and never computed here.
     */
    fun getAdvertisementCheckSum() = databaseManager.sharedDao.getAdvertisementCheckSum()

    /**
     * Holds the value saveImpressionLimits writes once updateLimits has returned.
     */
    fun getLimitsLastUpdated() = databaseManager.sharedDao.getLimitsLastUpdated()

    /**
     * Old copies are dropped first because "create table ... as select" would fail if the temp
     * table were left over from an earlier run.
     */
    fun backupPlaylistTables() {
        with(databaseManager.advertisementDao) {
            this.executeRaw("drop table if exists playlists_temp")
            this.executeRaw("drop table if exists slots_temp")
            this.executeRaw("create table playlists_temp as select * from playlist_model")
            this.executeRaw("create table slots_temp as select * from slots_model")
        }
    }

    fun backupScheduleTables() {
        with(databaseManager.advertisementDao) {
            this.executeRaw("drop table if exists schedule_playlist_temp")
            this.executeRaw("drop table if exists schedule_frame_temp")
            this.executeRaw("drop table if exists schedule_data_temp")
            this.executeRaw("create table schedule_playlist_temp as select * from schedule_playlist")
            this.executeRaw("create table schedule_frame_temp as select * from schedule_frame")
            this.executeRaw("create table schedule_data_temp as select * from schedule_data")
        }
    }

    /**
     * Live tables are emptied and refilled with "select *", which matches columns by position, so
     * the temp tables must come from backupPlaylistTables on this same schema.
     */
    fun restorePlaylistTables() {
        with(databaseManager.advertisementDao) {
            this.executeRaw("delete from playlist_model")
            this.executeRaw("insert into playlist_model select * from playlists_temp")
            this.executeRaw("delete from slots_model")
            this.executeRaw("insert into slots_model select * from slots_temp")
        }
    }

    /**
     * Snapshot of app_config alone, following the same drop-then-create pattern as the other
     * backups.
     */
    fun backupAppConfigTable() {
        databaseManager.advertisementDao.apply {
            this.executeRaw("drop table if exists app_config_temp")
            this.executeRaw("create table app_config_temp as select * from app_config")
        }
    }

    /**
     * Pairs with backupAppConfigTable; app_config_temp must exist, or the insert statement fails
     * after the delete has run.
     */
    fun restoreAppConfigTable() {
        databaseManager.advertisementDao.apply {
            this.executeRaw("delete from app_config")
            this.executeRaw("insert into app_config select * from app_config_temp")
        }
    }

    /**
     * Restores the three schedule tables in the same order they were copied: schedule_playlist,
     * schedule_frame, then schedule_data.
     */
    fun restoreScheduleTables() {
        with(databaseManager.advertisementDao) {
            this.executeRaw("delete from schedule_playlist")
            this.executeRaw("insert into schedule_playlist select * from schedule_playlist_temp")
            this.executeRaw("delete from schedule_frame")
            this.executeRaw("insert into schedule_frame select * from schedule_frame_temp")
            this.executeRaw("delete from schedule_data")
            this.executeRaw("insert into schedule_data select * from schedule_data_temp")
        }
    }


    /**
     * Covers everything saveAdvertisements writes except media, files and frame-advertisement
     * rows: campaigns, advertisements, adv_frame, time settings, show options and geo settings.
     */
    fun backupCampaignTables() {
        databaseManager.advertisementDao.apply {
            this.executeRaw("drop table if exists campaigns_temp")
            this.executeRaw("drop table if exists advertisement_temp")
            this.executeRaw("drop table if exists adv_frame_temp")
            this.executeRaw("drop table if exists time_settings_temp")
            this.executeRaw("drop table if exists advertisements_show_options_temp")
            // geo_settings is reached through the SpatiaLite connection, so it is copied with
            // geoSettingsRepository instead of the ORM DAO.
            geoSettingsRepository.updateQuery("drop table if exists geo_settings_temp")
            this.executeRaw("create table campaigns_temp as select * from campaigns")
            this.executeRaw("create table advertisement_temp as select * from advertisement")
            this.executeRaw("create table adv_frame_temp as select * from adv_frame")
            this.executeRaw("create table time_settings_temp as select * from time_settings")
            this.executeRaw("create table advertisements_show_options_temp as select * from advertisements_show_options")
            geoSettingsRepository.updateQuery("create table geo_settings_temp as select * from geo_settings")
        }

    }

    /**
     * Each live table is emptied and then refilled from its *_temp copy, one table at a time;
     * geo_settings is restored last, through the SpatiaLite repository.
     */
    fun restoreCampaignTables() {
        databaseManager.advertisementDao.apply {
            this.executeRaw("delete from campaigns")
            this.executeRaw("insert into campaigns select * from campaigns_temp")
            this.executeRaw("delete from advertisement")
            this.executeRaw("insert into advertisement select * from advertisement_temp")
            this.executeRaw("delete from adv_frame")
            this.executeRaw("insert into adv_frame select * from adv_frame_temp")
            this.executeRaw("delete from time_settings")
            this.executeRaw("insert into time_settings select * from time_settings_temp")
            this.executeRaw("delete from advertisements_show_options")
            this.executeRaw("insert into advertisements_show_options select * from advertisements_show_options_temp")
            geoSettingsRepository.updateQuery("delete from geo_settings")
            geoSettingsRepository.updateQuery("insert into geo_settings select * from geo_settings_temp")
        }
    }

    /**
     * Builds all playlist and slot models before any DAO call, so a mapping failure leaves the
     * stored data untouched. The playlists are saved first, then the slots, and the stored update
     * time moves only after both saves return. isFullSync is passed unchanged to both DAOs.
     */
    @Synchronized
    fun saveDisplayPlaylists(body: DisplayPlaylistsInfo, isFullSync: Boolean) {
        val playLists = body.playlists.map { impressionPlaylist ->
            ImpressionPlaylistsModel().apply {
                id = impressionPlaylist.id
                name = impressionPlaylist.name
                lastUpdated = impressionPlaylist.lastUpdated
                distributionPolicy = impressionPlaylist.distributionPolicy
            }
        }
        // Slots are flattened across all playlists and each one is tagged with its owning
        // playlist's id; for example, two playlists with 3 and 2 slots give 5 slot models.
        val playListSlots = body.playlists.flatMap { p ->
            p.slots.map { slotIt ->
                PlaylistSlotModel().apply {
                    id = slotIt.id
                    weight = slotIt.weight
                    advertisement = slotIt.advertisement
                    lastUpdated = slotIt.lastUpdated
                    // Enum valueOf throws IllegalArgumentException when the server's type string
                    // matches no PlaylistSlotModelType constant, which aborts the whole save
                    // before anything is written.
                    type = PlaylistSlotModelType.valueOf(slotIt.type)
                    playlistID = p.id
                    duration = slotIt.duration
                }
            }
        }
        databaseManager.impressionPlaylistDao.savePlaylists(playLists, isFullSync)
        databaseManager.playlistSlotDao.saveSlots(playListSlots, isFullSync)
        databaseManager.sharedDao.setPlaylistLastUpdateTimeSync(body.lastUpdated)
    }

    /**
     * Each incoming schedule gives one ScheduleDataModel, any number of PlaylistScheduleModel rows
     * and its raw object for scheduleFrameDao. The three lists are saved in order (playlist rows,
     * frames, data), and the last-updated value is set after them.
     */
    @Synchronized
    fun saveImpressionSchedules(impressionScheduleList: ImpressionScheduleList) {
        val scheduleModelList = mutableListOf<ScheduleDataModel>()
        val scheduleFrameList = mutableListOf<ImpressionSchedule>()
        val schedulePlaylistList = mutableListOf<PlaylistScheduleModel>()
        for (schedule in impressionScheduleList.list) {
            scheduleModelList.add(ScheduleDataModel().apply {
                scheduleLastUpdated = schedule.lastUpdated
                scheduleRepeatType = schedule.repeatType
                defaultPlaylistId = schedule.defaultPlaylist
                scheduleId = schedule.id
            })
            // Any repeatType other than NO_REPEAT's, including an unknown one, is read from the
            // per-day week list. A null list or null items simply adds no playlist rows for that
            // schedule.
            if (schedule.repeatType != RepeatPeriod.NO_REPEAT.type) {
                // One row is added per playlist per day, carrying that day and the playlist's
                // index; for example, 7 days with 2 playlists each give 14 rows.
                schedule.list?.forEach { weekPlaylist ->
                    weekPlaylist.playlists.forEach { playlistSchedule ->
                        schedulePlaylistList.add(
                                PlaylistScheduleModel().apply {
                                    day = weekPlaylist.day
                                    index = playlistSchedule.index
                                    start = playlistSchedule.start
                                    end = playlistSchedule.end
                                    playlistId = playlistSchedule.id
                                    scheduleId = schedule.id
                                })
                    }
                }
            } else {
                // Non-repeating items set only start, end, playlist and schedule id; day and index
                // keep whatever defaults PlaylistScheduleModel has.
                schedule.items?.forEach { simple ->
                    schedulePlaylistList.add(
                            PlaylistScheduleModel().apply {
                                start = simple.start
                                end = simple.end
                                playlistId = simple.playlist
                                scheduleId = schedule.id
                            })
                }
            }
            scheduleFrameList.add(schedule)
        }
        databaseManager.playlistScheduleDao.saveSchedule(schedulePlaylistList)
        databaseManager.scheduleFrameDao.saveData(scheduleFrameList)
        databaseManager.scheduleDataDao.saveSchedules(scheduleModelList)
        databaseManager.sharedDao.setScheduleLastUpdated(impressionScheduleList.lastUpdated)
    }

    /**
     * Turns the server's campaign list into campaign, advertisement, variable,
     * frame-advertisement, media and settings records, and writes them in that order. advList
     * selects which stored media links are loaded for comparison, and timeStamp selects planning
     * results whose advertisement ids go to deleteUnusedFramesAdv. Returns the formatted time that
     * it also stores in sharedDao.
     */
    @Synchronized fun saveAdvertisements(body: AdvertisementsNew,
                              timeStamp: Long,
                              advList: List<Long>): String {
        val list = body.list
        // These maps are keyed by advertisement id, so a later advertisement with the same id
        // replaces the earlier entry. advertisementModelsList, by contrast, would hold both.
        val advertGeoSettingsMap: MutableMap<Long, List<GeoSettings>?> = mutableMapOf()
        val advertTimeSettingsMap: MutableMap<Long, List<TimeSettingsModel>?> = mutableMapOf()
        val advertIdFrameAdvertisementsList = mutableMapOf<Long, Pair<List<FrameDTO>, String>>()
        val advertisementModelsList = mutableListOf<AdvertisementModel>()
        val advertisementShowOptionsMap = mutableMapOf<Long, List<String>?>()
        // Nested map: advertisement id to (frame id to that frame's custom variables).
        val advertVars = mutableMapOf<Long, MutableMap<Long, List<ServerCustomVariables>?>>()
        // Keyed by media id, so a media item used by several frames or advertisements becomes one
        // MediaModel that carries several mappings.
        val media = mutableMapOf<String, MediaModel>() // mediaId -> MediaModel
        // Ends up holding the stored media links that the incoming data no longer mentions.
        val mediaFrameAdv = mutableListOf<MediaAdvFrameModel>() // advId, mediaId
        val campaignModels = mutableListOf<CampaignModel>()
        // Loaded once before the loop; every frame below filters this same list, rather than
        // querying per frame.
        val mediaModels = databaseManager.mediaAdvFrameDao.mediaByAdvIdList(advList)
        // A campaign already in the database is updated only in gluing, dates and categories,
        // keeping its stored plug, recommendation and strategy; a new campaign takes all fields
        // from the server. Null category lists become empty lists in both cases.
        list.forEach { campaignDTO ->
            val campaignModel = databaseManager.campaignsDao
                    .queryForId(campaignDTO.campaignId)
                    ?.apply {
                        gluingAd = campaignDTO.gluingAd
                        dateStart = campaignDTO.dateStart
                        dateEnd = campaignDTO.dateEnd
                        separationCategories = campaignDTO.separationCategories ?: listOf()
                        segmentationCategories = campaignDTO.segmentationCategories ?: listOf()
                    } ?: CampaignModel().apply {
                id = campaignDTO.campaignId
                dateStart = campaignDTO.dateStart
                dateEnd = campaignDTO.dateEnd
                plug = campaignDTO.plug
                gluingAd = campaignDTO.gluingAd
                recommendation = campaignDTO.recommendation
                // An unknown strategy string makes valueOf throw, and because all DAO writes come
                // after the loop, nothing from this call is saved.
                strategy = CampaignStrategy.valueOf(campaignDTO.strategy)
                separationCategories = campaignDTO.separationCategories ?: listOf()
                segmentationCategories = campaignDTO.segmentationCategories ?: listOf()
            }

            campaignModels.add(campaignModel)

            campaignDTO.advertisements.forEach { advertisement ->
                AdvertisementModel().apply {
                    id = advertisement.id
                    // Every time window gets the advertisement's id as its own id, so an
                    // advertisement with three windows gives three models that share one id.
                    timeSettings = advertisement.timeSettings?.map { timeSettings ->
                        TimeSettingsModel().apply {
                            id = advertisement.id
                            start = timeSettings.start
                            end = timeSettings.end
                            days = timeSettings.days
                        }
                    }
                    frameAdvertisementsList = advertisement.frames
                    geoSettings = advertisement.geoSettings
                    active = advertisement.active
                    type = advertisement.type
                    programmaticPlug = advertisement.programmaticPlug
                    duration = advertisement.duration.toLong()
                    campaignWeight = advertisement.weight
                    lastChanged = advertisement.lastChanged
                    showOptions = advertisement.showOptions
                    programmaticProvider = advertisement.programmaticProvider

                    this.advertisementName = advertisement.title ?: ""
                    this.campaignId = campaignDTO.campaignId
                    campaignName = campaignDTO.campaignName ?: ""
                    customer = campaignDTO.customer

                    // Дополнительные веса
                    geoSettings.takeIf { !it.isNullOrEmpty() }?.let { weight += 2 }
                    timeSettings.takeIf { !it.isNullOrEmpty() }?.let { weight += 1 }

                    // Null and empty lists are stored too, so the settings DAOs get an entry for
                    // every advertisement in the body.
                    advertGeoSettingsMap[id] = geoSettings
                    advertIdFrameAdvertisementsList[id] = Pair(frameAdvertisementsList, type)
                    advertTimeSettingsMap[id] = timeSettings
                    // A fresh map per advertisement; if two frames share an id, the later frame's
                    // variables win.
                    advertVars[id] = mutableMapOf()
                    frameAdvertisementsList.forEach { frame ->
                        advertVars[id]?.set(frame.id, frame.variables)
                    }
                    // Starts from the stored links for this advertisement and frame and removes
                    // each one named again in syncInfo; the rest count as leftovers. For example,
                    // stored m1 and m2 with incoming m2 and m3 leaves m1 as a leftover, while m3
                    // becomes a new MediaModel or gets an extra mapping.
                    frameAdvertisementsList.forEach { frame ->
                        val mediaToDelete = mediaModels
                                .filter { it.adId == id && it.frameId == frame.id }
                                .toMutableList()
                        // When frame.media is null, syncInfo is not read at all, so every stored
                        // link for that frame stays in the leftover list.
                        frame.media?.let { frameMedia ->
                            frame.additionalInfo?.syncInfo?.forEach { syncInfo ->
                                mediaToDelete.removeIf { it.mediaId == syncInfo.id }
                                // A media id seen earlier in this call only gains another mapping;
                                // its url, paths and sync options keep the values from its first
                                // occurrence.
                                if (media.containsKey(syncInfo.id)) {
                                    media.getValue(syncInfo.id).advAndFrameMapping.add(MediaAdvFrameModel(syncInfo.id, frame.id, id))
                                } else {
                                    media[syncInfo.id] = MediaModel().apply {
                                        this.media = frameMedia
                                        url = syncInfo.url
                                        destinationPath = syncInfo.destinationPath
                                        syncFolder = syncInfo.ftpOptions.syncFolder
                                        syncRecursive = syncInfo.ftpOptions.syncRecursive
                                        syncMode = syncInfo.ftpOptions.syncMode
                                        id = syncInfo.id
                                    }.also {
                                        // Inside also, this is the AdvertisementModel from the
                                        // outer apply, so the mapping gets the advertisement id,
                                        // just as in the branch above.
                                        it.advAndFrameMapping.add(MediaAdvFrameModel(syncInfo.id, frame.id, this.id))
                                    }
                                }
                            }
                        }
                        mediaFrameAdv.addAll(mediaToDelete)
                    }
                    advertisementShowOptionsMap[id] = showOptions
                    advertisementModelsList.add(this)
                }
            }
        }
        // Campaigns and advertisements are written before the variables, frame-advertisement rows,
        // media and settings that refer to their ids.
        databaseManager.campaignsDao.saveCampaigns(campaignModels)
        databaseManager.advertisementDao.insertOrUpdate(advertisementModelsList)
        databaseManager.advertisementVariablesDao.saveData(advertVars)

        // Gives one FrameAdvertisementModel per (advertisement, frame) pair, and each one takes
        // its advertisement's type.
        val newFrameAdvertisements: List<FrameAdvertisementModel> = advertIdFrameAdvertisementsList
                .flatMap { e ->
                    val type = e.value.second
                    e.value.first.map { frameDTO ->
                        FrameAdvertisementModel().apply {
                            this.frameId = frameDTO.id
                            this.url = frameDTO.url
                            this.media = frameDTO.media
                            this.advertisementId = e.key
                            this.type = type
                            // The seed includes the current milliseconds, so the same pair gets a
                            // different name-based UUID on each call. Rows that already exist keep
                            // their stored uuid, because updateFrameAdvertisements saves the
                            // stored object and not this new one.
                            val uuidSeed = "" + this.frameId + "" + System.currentTimeMillis() + "ad" + e.key
                            uuid = UUID.nameUUIDFromBytes(uuidSeed.toByteArray()).toString()
                        }
                    }
                }

        updateFrameAdvertisements(newFrameAdvertisements)
        // Advertisement ids come from the planning results for timeStamp and are passed with the
        // current advertisement-to-frames map; which rows are deleted is decided inside
        // frameAdvertisementDao.
        val removeIds = databaseManager.planningResultDao.getAdvIdArray(timeStamp)
        databaseManager.frameAdvertisementDao.deleteUnusedFramesAdv(advertIdFrameAdvertisementsList, removeIds)
        // New or shared media are saved together with the leftover links gathered above.
        databaseManager.mediaDao.saveMedia(media.values, mediaFrameAdv)
        // Files of every media item still referenced in this body are unmarked, so they are not
        // picked up as deletion candidates.
        databaseManager.fileDao.unmarkToDeleteByMediaIds(media.values.map { it.id })
        // Сохраняем TimeSettings, GeoSettings и ShowOptions
        saveTimeSettingsAndOptions(advertTimeSettingsMap, advertGeoSettingsMap, advertisementShowOptionsMap)
        // Обновляем время изменения рекламы

        val time = dateFormat.format(Date())
        databaseManager.sharedDao.setAdvertisementUpdateTimeInStr(time)
        return time
    }

    /**
     * The queue is passed through unchanged; the DAO decides which frame records count as not yet
     * loaded.
     */
    fun getDownloadingFrameData(list: ConcurrentLinkedQueue<String>): List<DownloadingAdvertisementFrameData> =
            databaseManager.frameAdvertisementDao.getNoLoadingMedia(list)

    /**
     * Merges incoming frame-advertisement rows with stored ones looked up by (advertisement id,
     * frame id). A stored row keeps its own uuid and filePath and gets a new type, media, url and
     * load flags; an unknown pair is saved with flags derived from its type only. The same list
     * then goes to both DAO calls.
     */
    private fun updateFrameAdvertisements(newAdvertisement: List<FrameAdvertisementModel>) {
        val updatedList = mutableListOf<FrameAdvertisementModel>()

        newAdvertisement.forEach { newAdv ->
            val oldAdv = databaseManager.frameAdvertisementDao.getFrameAdvertisementById(newAdv.advertisementId, newAdv.frameId)

            if (oldAdv != null) {
                oldAdv.apply {
                    this.type = newAdv.type
                    // Check if the advertisement is a website type
                    val isWebsiteType = this.type == AdvertisementType.WEB_SITE.type
                    // Check if the file exists
                    val fileExists = this.filePath?.let { File(it).exists() } ?: false
                    // Determine isLoaded based on the conditions
                    this.isLoaded = isWebsiteType || (this.media == newAdv.media && this.isLoaded && fileExists)
                    this.media = if (this.media != newAdv.media) newAdv.media else this.media // if they are different, take the new media
                    this.url = newAdv.url
                    // Programmatic rows are always marked as sent; all other rows copy the
                    // isLoaded value just computed.
                    this.loadedInfoIsSend = if (this.type == ImpressionType.programmatic.name) true else this.isLoaded
                }

                updatedList.add(oldAdv)
            } else {
                updatedList.add(newAdv.apply {
                    // A new row is valid and loaded only when it is a website or programmatic. A
                    // website gets an empty file path; every other type starts with null.
                    isValid = type == AdvertisementType.WEB_SITE.type || type == ImpressionType.programmatic.name

                    isLoaded = isValid
                    filePath = if (type == AdvertisementType.WEB_SITE.type) "" else null // Web pages doesn't have files

                    loadedInfoIsSend = type == ImpressionType.programmatic.name
                })
            }
        }

        // setNewAdvertisementForFrame runs before updateData, and both receive the merged list,
        // stored and new rows alike.
        databaseManager.frameAdvertisementDao.setNewAdvertisementForFrame(updatedList)
        databaseManager.frameAdvertisementDao.updateData(updatedList)
    }

    /**
     * Writes time settings and show options through their DAOs, and geo settings as polygons
     * through the SpatiaLite repository.
     */
    private fun saveTimeSettingsAndOptions(advertTimeSettingsMap: Map<Long, List<TimeSettingsModel>?>,
                                           advertGeoSettingsMap: Map<Long, List<GeoSettings>?>,
                                           advertisementShowOptionsMap: Map<Long, List<String>?>) {
        databaseManager.timeSettingsDao.setNewTimeSettings(advertTimeSettingsMap)
        databaseManager.advertisementsShowOptionsDao.saveAdvertisementsShowOptions(advertisementShowOptionsMap)
        geoSettingsRepository.insertPolygons(advertGeoSettingsMap)
    }

    /**
     * Parts are sorted by start, and each part except the last ends where the next one starts. A
     * part ending no later than 24 hours before now is dropped, while the last part is kept
     * open-ended. For example, with the current time T and parts starting at T-48h, T-30h and
     * T-2h, the first part ends at T-30h and is dropped, the second ends at T-2h and is kept, and
     * the third is kept with a null end.
     */
    @Synchronized
    fun savePlanningResults(body: MediaPlanResponse, frameId: Long) {
        val currentTime = System.currentTimeMillis()
        // calc filter time
        val filterTime = currentTime - TimeUnit.DAYS.toMillis(1)

        val planModelsToSave = mutableListOf<PlanningResultModel>()

        // filter by day if only day part we save without limits
        val plans = body.parts?.sortedBy { it.startTimeStamp } ?: listOf()
        // A single part is saved open-ended with no cutoff check. With no parts, an empty list
        // still goes to saveData, and genTimeStamp is saved in every case.
        if (plans.size > 1) {
            for (i in 0 until plans.lastIndex) {
                val timedPlan = plans[i]
                val nextPlanItem = plans[i + 1]

                val planningModel = PlanningResultModel().apply {
                    entries = timedPlan.entries
                    duration = timedPlan.duration
                    startTimeStamp = timedPlan.startTimeStamp
                    endTimeStamp = nextPlanItem.startTimeStamp // next part's start time as the end
                    this.frameId = frameId
                }

                // The comparison is strict, so a part ending exactly at the cutoff is dropped.
                if (planningModel.endTimeStamp!! > filterTime) { // check on the need of saving
                    planModelsToSave.add(planningModel)
                }
            }
            // add last entry
            val timedPlan = plans.last()

            val planningModel = PlanningResultModel().apply {
                entries = timedPlan.entries
                duration = timedPlan.duration
                startTimeStamp = timedPlan.startTimeStamp
                endTimeStamp = null
                this.frameId = frameId
            }
            planModelsToSave.add(planningModel)
        } else if (plans.isNotEmpty()) {
            // save only first item
            val timedPlan = plans.first()

            val planningModel = PlanningResultModel().apply {
                entries = timedPlan.entries
                duration = timedPlan.duration
                startTimeStamp = timedPlan.startTimeStamp
                endTimeStamp = null
                this.frameId = frameId
            }
            planModelsToSave.add(planningModel)
        }

        databaseManager.planningResultDao.saveData(planModelsToSave, frameId)

        databaseManager.sharedDao.saveGenTimestamp(frameId, body.genTimeStamp)
    }

    /**
     * Returns the genTimeStamp that savePlanningResults stored for this frame.
     */
    fun getGenTimestamp(frameId: Long) = databaseManager.sharedDao.getGenTimestamp(frameId)

    /**
     * Copies planning_result on its own, so it can be restored independently of the campaign
     * tables.
     */
    fun backupPlanningResultTable() {
        with(databaseManager.advertisementDao) {
            executeRaw("drop table if exists planning_result_temp")
            executeRaw("create table planning_result_temp as select * from planning_result")
        }
    }

    fun restorePlanningResultTable() {
        with(databaseManager.advertisementDao) {
            executeRaw("delete from planning_result")
            executeRaw("insert into planning_result select * from planning_result_temp")
        }
    }

    /**
     * Snapshot of the frames table that saveFrames writes to.
     */
    fun backupFrameTables() {
        with(databaseManager.advertisementDao) {
            executeRaw("drop table if exists frames_temp")
            executeRaw("create table frames_temp as select * from frames")
        }
    }

    fun restoreFrameTables() {
        with(databaseManager.advertisementDao) {
            executeRaw("delete from frames")
            executeRaw("insert into frames select * from frames_temp")
        }
    }

    /**
     * Limits are written through updateLimits with the server's list as given; no mapping happens
     * here.
     */
    fun saveImpressionLimits(impressionLimits: CampaignsLimitResponse) {
        // The last-updated time is stored only after the limits, so it does not advance if
        // updateLimits throws.
        databaseManager.impressionLimitsDao.updateLimits(impressionLimits.list)
        databaseManager.sharedDao.setLimitsLastUpdated(impressionLimits.lastUpdated)
    }

    /**
     * impession_limits_temp must exist from backupImpressionLimitsTable, with the same column
     * order.
     */
    fun restoreImpressionLimitsTable() {
        with(databaseManager.advertisementDao) {
            executeRaw("delete from impession_limits")
            executeRaw("insert into impession_limits select * from impession_limits_temp")
        }
    }

    fun backupImpressionLimitsTable() {
        with(databaseManager.advertisementDao) {
            executeRaw("drop table if exists impession_limits_temp")
            executeRaw("create table impession_limits_temp as select * from impession_limits")
        }
    }

    @Synchronized fun setAdvertisementCheckSum(checkSum: String) {
        databaseManager.sharedDao.setAdvertisementCheckSum(checkSum)
    }

    /**
     * Drops every *_temp table the backup methods create, geo_settings_temp last. An SQLException
     * is logged and swallowed, so after a failed drop the rest of the list is skipped and no error
     * reaches the caller.
     */
    fun dropTempTables() {
        try {
            with(databaseManager.advertisementDao) {
                executeRaw("drop table if exists playlists_temp")
                executeRaw("drop table if exists slots_temp")
                executeRaw("drop table if exists schedule_playlist_temp")
                executeRaw("drop table if exists schedule_frame_temp")
                executeRaw("drop table if exists schedule_data_temp")
                executeRaw("drop table if exists app_config_temp")
                executeRaw("drop table if exists campaigns_temp")
                executeRaw("drop table if exists advertisement_temp")
                executeRaw("drop table if exists adv_frame_temp")
                executeRaw("drop table if exists time_settings_temp")
                executeRaw("drop table if exists advertisements_show_options_temp")
                executeRaw("drop table if exists planning_result_temp")
                executeRaw("drop table if exists impession_limits_temp")
                executeRaw("drop table if exists frames_temp")
                geoSettingsRepository.updateQuery("drop table if exists geo_settings_temp")
            }
        } catch (e: SQLException) {
            logger.error("Unable drop temp tables", e)
        }
    }

    /**
     * The set of loaded identifiers is passed to the DAO unchanged.
     */
    @Synchronized fun saveLoadedInfo(loadedItems: Set<String>) {
        databaseManager.frameAdvertisementDao.updateLoadedInfo(loadedItems)
    }

    @Synchronized fun saveDisplayConfig(config: DisplayConfig) {
        saveFrames(config.frames)
        databaseManager.sharedDao.setConfigs(config)
    }

    @Synchronized fun saveFrames(list: List<Frame>) {
        // An empty list returns early, so the stored frames stay as they are, rather than being
        // passed to saveFrames as an empty set.
        if (list.isEmpty()) return

        val frameModel = list.map { frameIt ->
            FrameModel().apply {
                frameId = frameIt.id
                x = frameIt.x
                y = frameIt.y
                z = frameIt.z
                width = frameIt.width
                height = frameIt.height
            }
        }
        databaseManager.frameDao.saveFrames(frameModel)
    }

    fun getReserveCotBBDOLastUpdated() = databaseManager.sharedDao.getReserveCotBBDOLastUpdated()

    @Synchronized fun setReserveCotBBDOLastUpdated(lastUpdated: Long) {
        databaseManager.sharedDao.setReserveCotBBDOLastUpdated(lastUpdated)
    }

    /**
     * Each playlist entry becomes a ReserveCotBBDOModel tagged with its owning frame, and its
     * schedule becomes time windows keyed by the entry's id. An entry with an empty schedule maps
     * to an empty list, and a repeated id keeps the later schedule. Time settings are written
     * before the models.
     */
    @Synchronized fun saveReserveCotBBDO(body: ReserveCotBBDO) {

        val cotBBDOModelList = mutableListOf<ReserveCotBBDOModel>()
        val cotBBDOTimeSettingsModelMap = mutableMapOf<Long, List<CotTimeSettingsModel>>()
        body.list.forEach { reserveCot ->
            cotBBDOModelList.addAll(reserveCot.playlist
                    .map { reserveCotModel ->
                        ReserveCotBBDOModel().apply {
                            id = reserveCotModel.id
                            created = reserveCotModel.created
                            startDate = reserveCotModel.startDate
                            endDate = reserveCotModel.endDate
                            advertisement = reserveCotModel.advertisement
                            frame = reserveCot.frame
                        }
                    })
            reserveCot.playlist.forEach { reserveCotModel ->
                val list = reserveCotModel.schedule.map { schedule ->
                    CotTimeSettingsModel().apply {
                        cotId = reserveCotModel.id
                        start = schedule.startTime
                        end = schedule.endTime
                    }
                }
                cotBBDOTimeSettingsModelMap[reserveCotModel.id] = list
            }
        }
        databaseManager.cotTimeSettingsDao.setCotTimeSettings(cotBBDOTimeSettingsModelMap)
        databaseManager.reserveCotBBDODao.saveData(cotBBDOModelList)
    }

    /**
     * Reads are not synchronized; only the writes below take the instance lock.
     */
    fun getAllMedia(): List<MediaModel> = databaseManager.mediaDao.queryForAll()

    /**
     * Removes all file rows of one media id, while markFilesToDelete only flags files by their own
     * ids.
     */
    @Synchronized fun deleteFilesByMedia(mediaId: String) = databaseManager.fileDao.deleteFilesByMedia(mediaId)

    @Synchronized fun deleteFileById(id: String) = databaseManager.fileDao.deleteFileById(id)

    @Synchronized fun markFilesToDelete(ids: Collection<String>) = databaseManager.fileDao.markToDelete(ids)

    fun getFilesByMediaId(id: String) = databaseManager.fileDao.getFilesByMediaId(id)

    /**
     * Marks by media id; saveAdvertisements reverses this for every media item still referenced.
     */
    fun markMediaFilesToDelete(mediaIds: Collection<String>) = databaseManager.fileDao.markToDeleteByMediaIds(mediaIds)

    /**
     * Swaps the arguments into the DAO's (advertisement id, frame id) order; returns null when no
     * row exists for the pair.
     */
    private fun getFrameAdvertisementFilePath(frameId: Long, advertisementId: Long): String? {
        return databaseManager.frameAdvertisementDao.getFrameAdvertisementById(advertisementId, frameId)
                ?.filePath
    }

    /**
     * Follows one stored link from media id to frame and advertisement, then reads that
     * frame-advertisement row's file path. The result is null if either the link or the row is
     * missing.
     */
    fun getMediaFilePath(mediaId: String): String? {
        return databaseManager.mediaAdvFrameDao.getByMediaId(mediaId)?.let { mediaAdvFrame ->
            getFrameAdvertisementFilePath(mediaAdvFrame.frameId, mediaAdvFrame.adId)
        }
    }

    @Synchronized fun saveFiles(fileModelsList: List<FileModel>) = databaseManager.fileDao.saveFile(fileModelsList)

    @Synchronized fun unmarkFilesToDelete(unmark: List<String>) = databaseManager.fileDao.unmarkToDelete(unmark)

    /**
     * The timestamp is passed to the DAO unchanged; the DAO decides which marked files qualify.
     */
    fun loadFilesToDelete(timeStamp: Long) = databaseManager.fileDao.loadFilesToDelete(timeStamp)

    @Synchronized  fun deleteFilesByIds(ids: Collection<String>) = databaseManager.fileDao.deleteIds(ids)

    /**
     * Reads frame ids from the table that saveFrames fills.
     */
    fun getFrameIds() = databaseManager.frameDao.getFramesIds()
}
