/*
 * Holds one advertisement: its id, type and name, plus a url and a file path that may each be
 * null.
 */
package cloud.dorvitia.library.api.data

data class TriggerAppAdvertisement(
    val advertisementId: Long,
    val url: String?,
    val filePath: String?,
    val type: String,
    val name: String
)
