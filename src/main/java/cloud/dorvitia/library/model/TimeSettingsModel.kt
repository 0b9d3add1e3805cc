/*
 * Maps one time_settings row: one id, start, end and day, under a string key built from all four.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.io.Serializable

@DatabaseTable(tableName = "time_settings")
class TimeSettingsModel : Serializable {
    // composite key built from the other columns
    @DatabaseField(id = true, useGetSet = true)
    var id_: String = ""
        get() {
            // For example, id 7, start 480, end 1020 and day 1 give "7/480/1020/1".
            return "" + id + '/' + start + '/' + end + '/' + day
        }

    @DatabaseField
    var id: Long = 0

    @DatabaseField
    var start: Int = 0

    @DatabaseField
    var end: Int = 0

    /**
     * Not persisted; carries a day list into setNewTimeSettings.
     */
    var days: List<Int>? = null

    @DatabaseField
    var day: Int = 0
}
