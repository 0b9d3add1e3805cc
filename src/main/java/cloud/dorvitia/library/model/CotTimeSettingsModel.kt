/*
 * Maps one cot_time_settings row for ORMLite, keyed by the string the getter builds.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@SuppressWarnings("unused")
@DatabaseTable(tableName = "cot_time_settings")
class CotTimeSettingsModel : Serializable {
    // The id is always derived from cotId, start and end
    @DatabaseField(id = true, useGetSet = true)
    var _id: String = ""
        get() {
            // E.g. cot 5 from 10 to 20 gives 5/10/20; equal cot and range share a key, so
            // createOrUpdate overwrites.
            return "$cotId/$start/$end"
        }
    @DatabaseField
    var cotId: Long = 0
    @DatabaseField
    var start: Int = 0
    @DatabaseField
    var end: Int = 0
}
