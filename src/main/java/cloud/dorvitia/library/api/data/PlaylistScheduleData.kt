/*
 * Holds one schedule entry: an index, start and end values, and an id.
 */
package cloud.dorvitia.library.api.data

data class PlaylistScheduleData(
  val index: Int,
  val start: Long,
  val end: Long,
  val id: Long
)
