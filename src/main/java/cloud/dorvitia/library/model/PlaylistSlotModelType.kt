package cloud.dorvitia.library.model

/**
 * Kinds of playlist slot, whose names are stored in slot rows.
 */
enum class PlaylistSlotModelType {
    fixed,
    random,
    programmatic,
    autoRange
}
