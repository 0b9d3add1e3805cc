/*
 * Pairs a playlist id with a CotType value in an immutable record.
 */
package cloud.dorvitia.library.api.data

data class CotImpression(val playlist: Long, val type: CotType)
