/*
 * Pairs one displayTime value with a list of Impression records.
 */
package cloud.dorvitia.library.api.data

data class ImpressionsReport(
	val displayTime: Long,
	val list: List<Impression>
)
