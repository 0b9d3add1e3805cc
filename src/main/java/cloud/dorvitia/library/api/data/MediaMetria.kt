/*
 * Groups an OTS count with its related MAC addresses and people; every field is nullable.
 */
package cloud.dorvitia.library.api.data

data class MediaMetria(
    val ots: Int?,
    val macAddresses: List<MacAddress>?,
    val people: List<People>?
)
