/*
 * ORMLite entity for the `playlist_model` table. The caller supplies the id, and -1 marks unset
 * numeric fields.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable(tableName = "playlist_model")
class ImpressionPlaylistsModel : Serializable {

    @DatabaseField(id = true)
    var id: Long = -1

    @DatabaseField
    var name = ""

    @DatabaseField
    var lastUpdated: Long = -1

    @DatabaseField
    var distributionPolicy: Int = -1
}
