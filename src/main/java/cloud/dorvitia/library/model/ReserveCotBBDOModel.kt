/*
 * ORMLite row of reserve_cot keyed by id, with every column defaulting to -1. startDate and
 * endDate are compared with System.currentTimeMillis, so they hold epoch milliseconds.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "reserve_cot")
class ReserveCotBBDOModel {
    @DatabaseField(id = true)
    var id: Long = -1

    @DatabaseField
    var created: Long = -1

    @DatabaseField
    var startDate: Long = -1

    @DatabaseField
    var endDate: Long = -1

    @DatabaseField
    var advertisement: Long = -1

    @DatabaseField
    var frame: Long = -1

    override fun toString(): String {
        return "ReserveCotBBDOModel(id=$id, created=$created, startDate=$startDate, endDate=$endDate, advertisement=$advertisement, frame=$frame)"
    }

}
