/*
 * Maps one row of the ORMLite "adv_frame" table, which links a frame to an advertisement and
 * tracks its media, download path and load state. The key is derived from the two ids on every
 * read. Only the annotated fields are persisted. The campaign, customer and programmatic fields
 * below them are in-memory data filled by other code. sqlFlagToBoolean converts SQL flag text to a
 * Boolean.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.library.api.data.CotType
import cloud.dorvitia.library.api.data.Customer

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "adv_frame")
class FrameAdvertisementModel {

    @DatabaseField(id = true, useGetSet = true)
    var _id = ""
        get() {
            // For example, frameId 5 and advertisementId 12 give "5/12".
            return "$frameId/$advertisementId"
        }

    @DatabaseField
    var frameId = -1L

    @DatabaseField
    var advertisementId = -1L

    @DatabaseField
    var media: String? = null

    @DatabaseField
    var url: String? = null

    @DatabaseField
    var filePath: String? = null

    @DatabaseField
    var isValid = true

    @DatabaseField
    var isLoaded = false

    @DatabaseField
    var loadedInfoIsSend = false

    @DatabaseField
    var contentLength = -1L

    var advertisementName: String = ""
    var campaignName = ""
    var customer: Customer? = null
    var durationInMsc: Long = -1
    var campaignId: Long = 0L
    var campaignWeight: Int = 0
    var type: String = ""
    var height = -1
    var width = -1
    var counts: List<String>? = null
    var reqId: String = ""
    var impressionType: ImpressionType? = null
    var recommendationType: String = ""
    var programmaticId: Long? = null
    var programmaticPlug: Boolean? = null
    var isTrigger = false
    var vdoohTranslationId: String? = null
    var programmaticProvider: String? = null
    var cotType: CotType? = null
    var uuid = ""
    var triggerOnCompleteURL: String? = null

    override fun toString(): String {
        return "FrameAdvertisementModel(frameId=$frameId, advertisementId=$advertisementId, media=$media, type=$type, isLoaded=$isLoaded, filePath=$filePath, url=$url)"
    }


}

/**
 * Only the exact text "0" maps to false, so "", "false" or "00" all map to true.
 */
fun String.sqlFlagToBoolean(): Boolean {
    return this != "0"
}
