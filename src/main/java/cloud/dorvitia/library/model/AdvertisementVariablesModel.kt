/*
 * Holds one row of custom variables for an advertisement and frame pair, with the list stored
 * through ServerKeyValuePersister.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.api.server.v1_2.data.ServerCustomVariables
import cloud.dorvitia.library.utils.persisters.ServerKeyValuePersister

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "adv_variables")
class AdvertisementVariablesModel {

    /**
     * With useGetSet, ORMLite reads the key through this getter, so an assigned value is ignored.
     * frameId 3 and advId 7 give "3/7".
     */
    @DatabaseField(id = true, useGetSet = true)
    var id: String = ""
        get() = "$frameId/$advId"

    @DatabaseField
    var advId : Long = -1

    @DatabaseField(persisterClass = ServerKeyValuePersister::class)
    var variables: List<ServerCustomVariables> = emptyList()

    @DatabaseField
    var frameId: Long = -1
}
