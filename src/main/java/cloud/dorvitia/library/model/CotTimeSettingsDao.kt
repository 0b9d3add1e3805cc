/*
 * Persists time settings per cot through ORMLite, swapping a cot's whole set at once.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CotTimeSettingsDao(connectionSource: ConnectionSource) : BaseDaoImpl<CotTimeSettingsModel, String>(connectionSource, CotTimeSettingsModel::class.java) {
    private val log: Logger = LoggerFactory.getLogger(this.javaClass)

    // Replaces all stored settings of each cot in the map with the given ones
    @Synchronized
    fun setCotTimeSettings(map: Map<Long, List<CotTimeSettingsModel>>) {
        for ((cotId, models) in map) {
            // Deleting first drops ranges missing from the new list, which upserting alone would
            // leave behind; an empty list for a cot simply clears it.
            val deleteBuilder = deleteBuilder()
            deleteBuilder.where().eq("cotId", cotId)
            deleteBuilder.delete()

            for (model in models) {
                createOrUpdate(model)
            }
        }
    }
}
