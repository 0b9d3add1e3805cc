/*
 * Maps one campaigns row through ORMLite, keyed by id, with both category lists converted by
 * CategoryPersister. The two counters at the end carry no DatabaseField, so every load leaves them
 * at zero.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.library.utils.persisters.CategoryPersister
import cloud.dorvitia.planner.model.Category
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable(tableName = "campaigns")
class CampaignModel : Serializable {
    @DatabaseField(id = true)
    var id = -1L
    @DatabaseField
    var dateStart: Long = 0
    @DatabaseField
    var dateEnd: Long = 0
    @DatabaseField
    var plug: Boolean = false
    @DatabaseField
    var gluingAd: Boolean = false
    @DatabaseField
    var recommendation: Boolean = false
    /**
     * Saved as the constant's name, so renaming a CampaignStrategy value no longer matches rows
     * already stored.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    var strategy = CampaignStrategy.fixed
    @DatabaseField(persisterClass = CategoryPersister::class)
    var separationCategories: List<Category> = emptyList()
    @DatabaseField(persisterClass = CategoryPersister::class)
    var segmentationCategories: List<Category> = emptyList()
    // not stored in the database
    var showCount: Int = 0
    // not stored in the database
    var limitCount: Int = 0
}
