/*
 * Gson-mapped MAC address record; the JSON key "class" or "classType" fills classType, and "mac"
 * or "address" fills address.
 */
package cloud.dorvitia.library.api.data

import com.google.gson.annotations.SerializedName

data class MacAddress(
    @SerializedName(value = "classType", alternate = ["class"]) var classType: String = "unknown",
    @SerializedName(value = "signal") var signal: String?,
    @SerializedName(value = "address", alternate = ["mac"]) var address: String,
    @SerializedName(value = "time") var time: Long = 0L
)
