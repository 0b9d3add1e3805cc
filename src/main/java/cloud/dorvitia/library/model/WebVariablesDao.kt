/*
 * Stores and removes WebVariablesModel rows keyed by uuid. saveWebVariables inserts one row that
 * holds a list of KeyValueData. setUploadedForWebVariables deletes every row whose uuid matches
 * one of the given impressions.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.library.api.data.KeyValueData

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class WebVariablesDao(connectionSource: ConnectionSource) : BaseDaoImpl<WebVariablesModel, Long>(connectionSource, WebVariablesModel::class.java) {
    private val log: Logger = LoggerFactory.getLogger(WebVariablesDao::class.java)


    @Synchronized
    fun saveWebVariables(dataMap: List<KeyValueData>, uuid: String) {
        // create inserts rather than upserting, so saving an existing uuid again fails.
        create(WebVariablesModel().apply {
                this.uuid = uuid
                variables = dataMap
            })
    }

    fun setUploadedForWebVariables(list: List<ImpressionModel>) {
        val deleteBuilder = deleteBuilder()
        // Unlike saveWebVariables, this method is not synchronized.
        deleteBuilder.where().`in`("uuid", list.map { it.uuid })
        deleteBuilder.delete()
    }

}
