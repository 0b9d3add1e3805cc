/*
 * Maps the web_variables table, with uuid as the primary key and the KeyValueData list stored in
 * one nullable column through KeyValuePersister.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.library.api.data.KeyValueData
import cloud.dorvitia.library.utils.persisters.KeyValuePersister

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.io.Serializable

@DatabaseTable(tableName = "web_variables")
class WebVariablesModel : Serializable {
    @DatabaseField(id = true)
    var uuid: String = ""

    @DatabaseField(canBeNull = true, persisterClass = KeyValuePersister::class)
    var variables: List<KeyValueData>? = null
}
