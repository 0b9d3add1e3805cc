/*
 * Records an OTS count for a period with its MAC addresses; the JSON key "people" fills peoples.
 */
package cloud.dorvitia.library.api.data

import com.google.gson.annotations.SerializedName

data class OtsMetricData(
    var period: Long,
    var count: Int,
    var macAddresses: MutableList<MacAddress>,
    @SerializedName("people") var peoples: List<People>?

)
