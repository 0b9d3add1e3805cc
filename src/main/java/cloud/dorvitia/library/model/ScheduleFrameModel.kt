/*
 * Link row of schedule_frame. Its id is always composed by the getter, so frame 3 in schedule 9
 * gives "3/9".
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "schedule_frame")
class ScheduleFrameModel {
    // A composed logic key
    @DatabaseField(id = true, useGetSet = true)
    var id: String = ""
        get() {
            return "$frameId/$scheduleId"
        }

    @DatabaseField
    var frameId: Long = -1

    @DatabaseField
    var scheduleId: Long = -1
}
