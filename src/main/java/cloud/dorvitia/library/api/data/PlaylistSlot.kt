/*
 * Immutable slot record: only advertisement may be null, and every other field is required.
 */
package cloud.dorvitia.library.api.data

data class PlaylistSlot(
  val id: Long,
  val type: String,
  val advertisement: Long?,
  val weight: Int,
  val lastUpdated: Long,
  val duration: Long
)
