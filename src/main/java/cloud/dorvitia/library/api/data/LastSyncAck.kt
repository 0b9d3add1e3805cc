/*
 * Carries optional change stamps and a content checksum, each defaulting to null, so callers can
 * set any subset.
 */
package cloud.dorvitia.library.api.data

data class LastSyncAck(
    val playlistChanged: Long? = null,
    val scheduleChanged: Long? = null,
    val configurationChanged: Long? = null,
    val advertisementsChanged: Long? = null,
    val contentChecksum: String? = null
)
