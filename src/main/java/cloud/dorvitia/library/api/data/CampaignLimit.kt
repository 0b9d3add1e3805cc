/*
 * Show limit and shows count of one campaign on one frame; the JSON key "frame" fills frameId.
 */
package cloud.dorvitia.library.api.data

import com.google.gson.annotations.SerializedName

data class CampaignLimit(
    val campaignId: Long,
    val limit: Int,
    @SerializedName("frame") val frameId: Long,
    val showsCount: Int
)
