/*
 * Builds RepeatablePlaylist objects for one schedule from the local database, for the campaign
 * planner base class. For each schedule row, playlists loads the playlist and its slots in
 * ascending weight order. It maps each slot's model type to a planner slot type. fallbackPlaylist
 * does the same for scheduleData.defaultPlaylistId. Both getters query the database again on every
 * read; nothing is cached.
 */
package cloud.dorvitia.library

import cloud.dorvitia.library.core.DisplayController
import cloud.dorvitia.library.model.PlaylistSlotModelType
import cloud.dorvitia.library.model.ScheduleDataModel
import cloud.dorvitia.library.sync.DatabaseManager
import cloud.dorvitia.planner.model.PlaylistSlot
import cloud.dorvitia.planner.model.PlaylistSlotType
import cloud.dorvitia.planner.model.RepeatablePlaylist
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PlaylistScheduleResolver(
        geoSettingsRepository: GeoSettingsRepository,
        databaseManager: DatabaseManager,
        scheduleData: ScheduleDataModel,
        frameId: Long,
        displayController: DisplayController
) : AbstractCampaignPlanner<RepeatablePlaylist>(geoSettingsRepository, databaseManager, scheduleData, frameId, displayController) {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    override val fallbackPlaylist: RepeatablePlaylist? get() {
        return findDefaultPlaylist()
    }

    /**
     * Result order follows the order of the schedule rows returned for scheduleData.scheduleId.
     */
    override val playlists: List<RepeatablePlaylist> get() {
        val playlistSchedules = databaseManager.playlistScheduleDao.queryForEq("scheduleId", scheduleData.scheduleId)
        val playlists = mutableListOf<RepeatablePlaylist>()
        playlistSchedules.forEach { plNode ->
            val playlist = databaseManager.impressionPlaylistDao.playlist(plNode.playlistId)
            // A missing playlist empties the whole result, including playlists already
            // collected; one with no slots is skipped.
            if (playlist == null) {
                return emptyList()
            }
            val slotsDO = databaseManager.playlistSlotDao
            val slotBuilder = slotsDO.queryBuilder()
            slotBuilder.where().eq("playlistID", playlist.id)
            // Ascending weight sets the slot order inside the resulting playlist.
            slotBuilder.orderBy("weight", true)
            val slotsDBRaw = slotBuilder.query()
            if (slotsDBRaw.isEmpty()) {
                return@forEach
            }
            val slots = mutableListOf<PlaylistSlot>()
            // fixed, programmatic and autoRange map to the planner type of the same name; any
            // other model type becomes random.
            slotsDBRaw.forEach { slot ->
                val type: PlaylistSlotType = when (slot.type) {
                    PlaylistSlotModelType.fixed -> PlaylistSlotType.fixed
                    PlaylistSlotModelType.programmatic -> PlaylistSlotType.programmatic
                    PlaylistSlotModelType.autoRange -> PlaylistSlotType.autoRange
                    else -> PlaylistSlotType.random
                }
                slots.add(PlaylistSlot(type, slot.advertisement, slot.duration))
            }
            // Day, start and end come from the schedule row; start and end are converted with
            // toInt.
            playlists.add(RepeatablePlaylist(plNode.playlistId,
                    plNode.day, plNode.start.toInt(), plNode.end.toInt(),
                    playlist.distributionPolicy, slots))
        }
        return playlists
    }

    /**
     * Returns null when no default id is set, the playlist is missing, or it has no slots.
     */
    fun findDefaultPlaylist(): RepeatablePlaylist? {
        logger.debug("Current default playlist {}", scheduleData.defaultPlaylistId)
        scheduleData.defaultPlaylistId?.let { defaultPlaylistId ->
            val playlist = databaseManager.impressionPlaylistDao.playlist(defaultPlaylistId)
            if (playlist == null) {
                return null
            }
            val slotsDO = databaseManager.playlistSlotDao
            val slotBuilder = slotsDO.queryBuilder()
            slotBuilder.where().eq("playlistID", playlist.id)
            slotBuilder.orderBy("weight", true)
            val slotsDBRaw = slotBuilder.query()
            if (slotsDBRaw.isEmpty()) {
                return null
            }

            val slots = mutableListOf<PlaylistSlot>()
            slotsDBRaw.forEach { slot ->
                val type: PlaylistSlotType = when (slot.type) {
                    PlaylistSlotModelType.fixed -> PlaylistSlotType.fixed
                    PlaylistSlotModelType.programmatic -> PlaylistSlotType.programmatic
                    PlaylistSlotModelType.autoRange -> PlaylistSlotType.autoRange
                    else -> PlaylistSlotType.random
                }
                slots.add(PlaylistSlot(type, slot.advertisement, slot.duration))
            }
            // Day, start and end are all 0 here, unlike scheduled playlists, which take them from
            // their schedule row.
            return RepeatablePlaylist(defaultPlaylistId, 0, 0, 0, playlist.distributionPolicy, slots)
        }
        return null
    }
}
