/*
 * Keeps schedule_data and reads it. saveSchedules replaces all rows. getScheduleData joins
 * schedule_frame, which ScheduleFrameDao fills, to find the schedule for a frame id.
 * isUpdatedPlaylists compares stored rows with an incoming list to tell whether the schedules
 * changed.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.library.api.data.ImpressionSchedule
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ScheduleDataDao(connectionSource: ConnectionSource) :
    BaseDaoImpl<ScheduleDataModel, String>(connectionSource, ScheduleDataModel::class.java) {
    val log: Logger = LoggerFactory.getLogger(this::class.java)

    @Synchronized
    fun saveSchedules(list: List<ScheduleDataModel>) {
        // Every row is deleted before inserting, so the table holds only the given list.
        deleteBuilder().delete()

        list.forEach { create(it) }
    }

    fun getScheduleData(frameId: Long): ScheduleDataModel? {
        try {
            val sql = """
                SELECT sd.*
                FROM schedule_data sd
                INNER JOIN schedule_frame sf
                ON sd.scheduleId = sf.scheduleId
                WHERE sf.frameId = $frameId;"""
            val query = queryRaw(sql, rawRowMapper)
            // When a frame is linked to several schedules, only the first row is returned. Query
            // errors are logged and give null.
            return query.firstResult
        } catch (e: Exception) {
            log.error("Unable get schedule data", e)
        }
        return null
    }

    fun isUpdatedPlaylists(list: List<ImpressionSchedule>): Boolean {
        try {
            val storedSchedules = this.queryForAll()
            // A size mismatch alone reports a change; for example, 3 stored rows against 2 given
            // returns true.
            if (list.size != storedSchedules.size) {
                return true
            }

            val stored = storedSchedules.toTypedArray()
            val given = list.toTypedArray()

            if (!stored.contentEquals(given)) {
                return true
            }
        } catch (e: Exception) {
            log.error("Error when get isUpdatedPlaylists state", e)
            // Always set updated when fail check
            return true
        }

        return false
    }
}
