/*
 * Immutable record of one shown impression: its campaign, timing, result type and the playlist
 * slot it filled.
 */
package cloud.dorvitia.planner.model

data class Impression(
  val id: Long,
  val campaignId: Long,
  val duration: Long,
  val showTime: Long,
  val type: ResultAdType,
  val playlistSlotType: PlaylistSlotType,
  val playlistSlotIndex: Int,
  val programmaticProvider: String? = "cityscreen",
  val currentSlotIsEnded: Boolean = true
)
