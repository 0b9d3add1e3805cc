/*
 * Four slot kinds, named in lowercase, so valueOf needs these exact spellings.
 */
package cloud.dorvitia.planner.model

enum class PlaylistSlotType {
  fixed,
  random,
  programmatic,
  autoRange;
}
