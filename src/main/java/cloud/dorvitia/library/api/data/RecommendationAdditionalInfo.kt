/*
 * Holds non-null requests and response strings plus a nullable vdoohTranslationId.
 */
package cloud.dorvitia.library.api.data

data class RecommendationAdditionalInfo(
  val requests: String,
  val response: String,
  val vdoohTranslationId: String?,
)
