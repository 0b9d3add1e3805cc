/*
 * Holds a playlist value with start and end, with no index or day.
 */
package cloud.dorvitia.library.api.data

data class PlaylistScheduleNoRepeat(
  val playlist: Long,
  val start: Long,
  val end: Long
)
