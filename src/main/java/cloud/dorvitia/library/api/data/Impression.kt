/*
 * Ties an advertisement id to its GeoEvent log; Gson maps adId to the key advertisement.
 */
package cloud.dorvitia.library.api.data

import com.google.gson.annotations.SerializedName

data class Impression(@SerializedName("advertisement") val adId: Long, val log: List<GeoEvent>)
