/*
 * ORMLite row for one playlist slot, keyed by its own id. The advertisement field may be null.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable(tableName = "slots_model")
class PlaylistSlotModel : Serializable {
    @DatabaseField(id = true)
    var id: Long = -1

    /**
     * Stored as the constant's name, so renaming a PlaylistSlotModelType constant stops existing
     * rows from loading.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    var type: PlaylistSlotModelType = PlaylistSlotModelType.random

    @DatabaseField
    var advertisement: Long? = null

    @DatabaseField
    var weight: Int = -1

    @DatabaseField
    var playlistID: Long = -1

    @DatabaseField
    var lastUpdated: Long = -1

    @DatabaseField
    var duration: Long = -1
}
