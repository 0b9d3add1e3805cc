/*
 * Immutable value holding a playlist's id, name, distribution policy, slots and update stamp.
 */
package cloud.dorvitia.library.api.data

data class ImpressionPlaylist(
    val id: Long,
    val name: String,
    val distributionPolicy: Int,
    val slots: List<PlaylistSlot>,
    val lastUpdated: Long
)
