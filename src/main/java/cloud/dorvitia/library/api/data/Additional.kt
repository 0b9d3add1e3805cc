/*
 * Wraps an optional Programmatic section, which may be null.
 */
package cloud.dorvitia.library.api.data

data class Additional(
    val programmatic: Programmatic?
)
