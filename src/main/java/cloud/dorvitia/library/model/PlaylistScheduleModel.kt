package cloud.dorvitia.library.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * One playlist entry of a schedule. Repeating schedules fill day and index; NO_REPEAT items
 * leave them at 0.
 */
@DatabaseTable(tableName = "schedule_playlist")
class PlaylistScheduleModel {
    // The id is always derived from the other columns
    @DatabaseField(id = true, useGetSet = true)
    var id: String = ""
        get() = "$scheduleId/$day/$index/$playlistId/$start/$end"

    @DatabaseField
    var day: Int = 0

    @DatabaseField
    var index: Int = 0

    @DatabaseField
    var start: Long = 0

    @DatabaseField
    var end: Long = 0

    @DatabaseField
    var playlistId: Long = -1

    @DatabaseField
    var scheduleId: Long = -1
}
