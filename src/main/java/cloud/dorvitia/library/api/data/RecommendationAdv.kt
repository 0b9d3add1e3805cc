/*
 * Links an advertisement id and a campaign id with a list of count strings.
 */
package cloud.dorvitia.library.api.data

data class RecommendationAdv(
  val advertisementId: Long,
  val counts: List<String>,
  val campaignId: Long,
)
