/*
 * Playlist with an id, day, start and end bounds, and ordered slot list.
 */
package cloud.dorvitia.planner.model

data class RepeatablePlaylist(
  val id: Long,
  val day: Int,
  val start: Int,
  val end: Int,
  val distributionPolicy: Int,
  val slots: List<PlaylistSlot>
)
