/*
 * Holds one advertisement row for the ORMLite table "advertisement" and can be serialized. Only
 * fields marked @DatabaseField are stored, with id as the primary key and customer written through
 * CustomerPersister. The lists near the end have no annotation, so they live only on the object in
 * memory and must be filled by other code after a query.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.library.api.data.Customer
import cloud.dorvitia.library.api.data.GeoSettings
import cloud.dorvitia.library.utils.persisters.CustomerPersister

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import java.io.Serializable

@DatabaseTable(tableName = "advertisement")
class AdvertisementModel : Serializable {

    @DatabaseField(id = true)
    var id: Long = -1

    @DatabaseField
    var active: Boolean = false

    @DatabaseField
    var duration: Long = 0

    @DatabaseField
    var weight: Int = 0

    @DatabaseField
    var campaignId: Long = 0

    @DatabaseField
    var lastChanged: Long = 0

    @DatabaseField
    var campaignWeight: Int = 0

    @DatabaseField
    var type: String = ""

    @DatabaseField
    var advertisementName: String = ""

    @DatabaseField
    var campaignName: String = ""

    /**
     * Nullable, and turned into a column value by CustomerPersister rather than by a built-in
     * ORMLite type.
     */
    @DatabaseField(canBeNull = true, persisterClass = CustomerPersister::class)
    var customer: Customer? = null

    @DatabaseField(canBeNull = true)
    var programmaticProvider: String? = null

    @DatabaseField(canBeNull = true)
    var programmaticPlug: Boolean? = null

    /**
     * Not a database column, so a freshly queried model has null here.
     */
    var timeSettings : List<TimeSettingsModel>? = null
    var geoSettings : List<GeoSettings>? = null

    var showOptions : List<String>? = null

    /**
     * Not a database column, and it starts as an empty list rather than null.
     */
    var frameAdvertisementsList : List<FrameDTO> = listOf()

}
