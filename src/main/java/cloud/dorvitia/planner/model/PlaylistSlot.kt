/*
 * Playlist slot whose advertisementId defaults to null and availableDuration to -1.
 */
package cloud.dorvitia.planner.model

data class PlaylistSlot(
  val playlistSlotType: PlaylistSlotType,
  val advertisementId: Long? = null,
  val availableDuration: Long = -1
)
