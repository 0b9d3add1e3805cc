package cloud.dorvitia.library.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * One screen frame of the display, stored from DisplayConfig.frames. Raw SQL elsewhere reads the
 * columns frameId, width and height of this table.
 */
@DatabaseTable(tableName = "frames")
class FrameModel {
    // The id is always derived from frameId
    @DatabaseField(id = true, useGetSet = true)
    var id: String = ""
        get() = "$frameId"

    @DatabaseField
    var frameId: Long = -1

    @DatabaseField
    var x: Int = 0

    @DatabaseField
    var y: Int = 0

    @DatabaseField
    var z: Int = 0

    @DatabaseField
    var width: Int = 0

    @DatabaseField
    var height: Int = 0
}
