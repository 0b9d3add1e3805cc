/*
 * Holds a playlist of ids with its position, current advertisement, end time and a mutable
 * lastTime; custom equality and hashing compare the array by content and include lastTime.
 */
package cloud.dorvitia.planner.model

import java.util.Arrays

data class PlannerPlaylist(
  val playlist: Array<Long>,
  val playlistEndTime: String?,
  val currentIndex: Int,
  val currentAdvertisement: Long?
) {
  /**
   * Declared outside the constructor, so copy() resets it to 0, yet equals and hashCode count it.
   */
  var lastTime: Long = 0

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as PlannerPlaylist

    // Generated data-class equality would compare the array by reference only.
    if (!Arrays.equals(playlist, other.playlist)) return false
    if (playlistEndTime != other.playlistEndTime) return false
    if (currentIndex != other.currentIndex) return false
    if (currentAdvertisement != other.currentAdvertisement) return false
    if (lastTime != other.lastTime) return false

    return true
  }

  override fun hashCode(): Int {
    var result = Arrays.hashCode(playlist)
    result = 31 * result + (playlistEndTime?.hashCode() ?: 0)
    result = 31 * result + currentIndex
    result = 31 * result + (currentAdvertisement?.hashCode() ?: 0)
    result = 31 * result + lastTime.hashCode()
    return result
  }
}
