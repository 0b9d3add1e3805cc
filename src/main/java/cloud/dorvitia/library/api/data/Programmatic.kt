/*
 * Groups programmatic data in which every field, including cot, may be null.
 */
package cloud.dorvitia.library.api.data

data class Programmatic(
  val reqId: String?,
  val type: String?,
  val programmaticId: Long?,
  val vdoohTranslationId: String?,
  val cot: CotImpression?
)
