/*
 * Day with Long start and end, unlike RepeatablePlaylist's Int bounds.
 */
package cloud.dorvitia.planner.model

data class TimeSetting(
  val day: Int,
  val start: Long,
  val end: Long
)
