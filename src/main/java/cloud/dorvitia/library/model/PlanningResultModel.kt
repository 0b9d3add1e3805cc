/*
 * ORMLite row for one planned time span of a frame, with its entry ids stored as a serialized Long
 * array.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "planning_result")
class PlanningResultModel {
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    var entries: Array<Long> = arrayOf()

    @DatabaseField
    var duration: Long = -1L

    @DatabaseField
    var startTimeStamp: Long = -1L

    @DatabaseField
    var endTimeStamp: Long? =
        -1L //null if till end of time

    @DatabaseField
    var frameId: Long = -1L

    /**
     * The getter always builds the key from frameId and startTimeStamp, for example "5/1000". Two
     * rows with the same frame and start therefore share one id.
     */
    @DatabaseField(id = true, useGetSet = true)
    var id = String()
        get() = "${frameId}/${startTimeStamp}"
}
