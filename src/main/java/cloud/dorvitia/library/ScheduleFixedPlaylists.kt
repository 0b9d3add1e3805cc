/*
 * Builds the fixed playlists a campaign planner works from, reading the database through the
 * inherited databaseManager. For the current schedule it loads each scheduled playlist's slots in
 * ascending weight order. It maps stored slot types to planner slot types and shifts start and end
 * by the zone offset. The default playlist becomes the fallback, and playlists with no slots are
 * left out.
 */
package cloud.dorvitia.library

import cloud.dorvitia.library.core.DisplayController
import cloud.dorvitia.library.model.PlaylistSlotModelType
import cloud.dorvitia.library.model.ScheduleDataModel
import cloud.dorvitia.library.sync.DatabaseManager
import cloud.dorvitia.planner.model.FixedPlaylist
import cloud.dorvitia.planner.model.PlaylistSlot
import cloud.dorvitia.planner.model.PlaylistSlotType

import org.slf4j.LoggerFactory

import java.util.Calendar

class ScheduleFixedPlaylists(geoSettingsRepository: GeoSettingsRepository, databaseManager: DatabaseManager, scheduleData: ScheduleDataModel, frameId: Long, displayController: DisplayController) : AbstractCampaignPlanner<FixedPlaylist>(geoSettingsRepository, databaseManager, scheduleData, frameId, displayController) {
	private val log = LoggerFactory.getLogger(javaClass)

	/**
	 * Rebuilt from the database on every read, with no caching.
	 */
	override val fallbackPlaylist: FixedPlaylist? get() {
		return getDefaultFixedPlaylist()
	}

	/**
	 * Recomputed on every access, including all database queries.
	 */
	override val playlists: List<FixedPlaylist> get() {
		// schedule bounds are shifted by the raw offset of the default time zone
		val timeZoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET)
		val schedules = databaseManager.playlistScheduleDao.queryForEq("scheduleId", scheduleData.scheduleId)
		val playlistList = mutableListOf<FixedPlaylist>()
		for (schedule in schedules) {
			// A schedule row whose playlist is absent makes the !! throw, failing the whole
			// getter.
			val playlist = databaseManager.impressionPlaylistDao.playlist(schedule.playlistId)!!
			val queryBuilder = databaseManager.playlistSlotDao.queryBuilder()
			queryBuilder.where().eq("playlistID", playlist.id)
			queryBuilder.orderBy("weight", true)
			val dbSlots = queryBuilder.query()
			if (dbSlots.isEmpty()) {
				continue
			}
			val slots = mutableListOf<PlaylistSlot>()
			for (slot in dbSlots) {
				log.debug("getPlayLists {}", slot.type.name)
				// Any model type other than fixed, programmatic or autoRange maps to random.
				val slotType = when (slot.type) {
					PlaylistSlotModelType.fixed -> PlaylistSlotType.fixed
					PlaylistSlotModelType.programmatic -> PlaylistSlotType.programmatic
					PlaylistSlotModelType.autoRange -> PlaylistSlotType.autoRange
					else -> PlaylistSlotType.random
				}
				slots.add(PlaylistSlot(slotType, slot.advertisement, slot.duration))
			}

			playlistList.add(FixedPlaylist(schedule.playlistId, schedule.start - timeZoneOffset, schedule.end - timeZoneOffset, playlist.distributionPolicy, slots))
		}
		return playlistList
	}

	/**
	 * Loads slots the same way as playlists, but for scheduleData.defaultPlaylistId. Returns null
	 * when no default id is set or the playlist has no slots, and throws when the id names no
	 * playlist.
	 */
	fun getDefaultFixedPlaylist(): FixedPlaylist? {
		val playlistId = scheduleData.defaultPlaylistId
		if (playlistId != null) {
			val playlist = databaseManager.impressionPlaylistDao.playlist(playlistId)!!
			val queryBuilder = databaseManager.playlistSlotDao.queryBuilder()
			queryBuilder.where().eq("playlistID", playlist.id)
			queryBuilder.orderBy("weight", true)
			val dbSlots = queryBuilder.query()
			if (dbSlots.isEmpty()) {
				return null
			}
			val slots = mutableListOf<PlaylistSlot>()
			for (slot in dbSlots) {
				val slotType = when (slot.type) {
					PlaylistSlotModelType.fixed -> PlaylistSlotType.fixed
					PlaylistSlotModelType.programmatic -> PlaylistSlotType.programmatic
					PlaylistSlotModelType.autoRange -> PlaylistSlotType.autoRange
					else -> PlaylistSlotType.random
				}
				slots.add(PlaylistSlot(slotType, slot.advertisement, slot.duration))
			}

			// Start and end are both 0 here, unlike scheduled playlists, which carry shifted
			// schedule bounds.
			return FixedPlaylist(playlistId, 0, 0, playlist.distributionPolicy, slots)
		}

		return null
	}

}
