/*
 * Maps one app_config row for ORMLite, with a string key as the primary id and its string value.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "app_config")
class SharedDataModel() {
    @DatabaseField(id = true) var key  = ""
    @DatabaseField var value = ""
    constructor(key: String, value: String) : this() {
        this.key = key
        this.value = value
    }
}
