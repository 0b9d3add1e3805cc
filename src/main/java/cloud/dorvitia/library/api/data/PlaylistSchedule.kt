/*
 * Pairs an integer day with a list of playlist schedule entries.
 */
package cloud.dorvitia.library.api.data

data class PlaylistSchedule(
  val day: Int,
  val playlists: List<PlaylistScheduleData>,
)
