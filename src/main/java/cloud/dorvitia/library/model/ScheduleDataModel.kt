/*
 * ORMLite row of schedule_data. With useGetSet, ORMLite reads id through the getter, which always
 * composes it: scheduleId 7, type "A" and updated 1000 give "7/A/1000".
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "schedule_data")
class ScheduleDataModel {
    // A composed logic key
    @DatabaseField(id = true, useGetSet = true)
    var id: String = ""
        get() = "$scheduleId/$scheduleRepeatType/$scheduleLastUpdated"

    @DatabaseField
    var scheduleLastUpdated: Long = -1

    @DatabaseField
    var scheduleRepeatType: String = ""

    @DatabaseField
    var defaultPlaylistId: Long? = null

    @DatabaseField
    var scheduleId: Long = -1
}
