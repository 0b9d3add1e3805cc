/*
 * Enumerates two sync modes, progressive and atomic, with no further behaviour attached.
 */
package cloud.dorvitia.library.model

enum class SyncType {
	progressive,
	atomic
}
