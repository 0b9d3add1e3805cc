/*
 * Holds one show option of one advertisement, keyed by both values together.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "advertisements_show_options")
class AdvertisementsShowOptionsModel {

    /**
     * The key is built by the getter and used by ORMLite through useGetSet. Advertisement 5 with
     * option "x" gives "5/x".
     */
    @DatabaseField(id = true, useGetSet = true)
    var id: String = ""
        get() = "$advertisement_id/$option"

    @DatabaseField
    var advertisement_id: Long = 0

    @DatabaseField
    var option: String = ""

}
