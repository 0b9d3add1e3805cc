/*
 * Reads and writes the "adv_variables" table of AdvertisementVariablesModel rows. saveData
 * replaces the variable lists of each given advertisement and frame pair. getVariables finds a row
 * by the same "frameId/advId" key that the model's id getter builds.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.api.server.v1_2.data.ServerCustomVariables

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource

import org.slf4j.LoggerFactory

class AdvertisementVariablesDao(connectionSource: ConnectionSource) : BaseDaoImpl<AdvertisementVariablesModel, Long>(connectionSource, AdvertisementVariablesModel::class.java) {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Synchronized, so the delete and the inserts for one advertisement are not interleaved with
     * another save on this DAO.
     */
    @Synchronized
    fun saveData(list: Map<Long, Map<Long, List<ServerCustomVariables>?>>) {
        for ((advertisementId, variables) in list) {
            val deleteBuilder = this.deleteBuilder()
            val where = deleteBuilder.where()
            where.and(where.eq("advId", advertisementId), where.`in`("frameId", variables.keys.toList()))
            deleteBuilder.delete()
            for ((frameId, v) in variables) {
                val model = AdvertisementVariablesModel()
                model.advId = advertisementId
                // A null list is stored as empty, so getVariables then returns an empty list
                // rather than null.
                model.variables = v ?: emptyList()
                model.frameId = frameId
                create(model)
            }
        }
    }

    fun getVariables(advertisementId: Long, frameId: Long): List<ServerCustomVariables>? {
        return queryBuilder().apply {
            where().eq("id", "$frameId/$advertisementId")
        }.queryForFirst()?.variables
    }
}
