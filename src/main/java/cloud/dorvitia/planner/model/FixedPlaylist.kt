/*
 * Bounded playlist with a distribution policy and editable slot list.
 */
package cloud.dorvitia.planner.model

data class FixedPlaylist(
        val id: Long,
        val start: Long,
        val end: Long,
        val distributionPolicy: Int,
        val slots: MutableList<PlaylistSlot>
)
