/*
 * Value record of one failed show, with a reason code and raw response and request strings.
 */
package cloud.dorvitia.library.api.data

data class RecommendationShowError(
    val availableDuration: Long,
    val frame: Long,
    val advertisementId: Long,
    val reason: Int,
    val type : String,
    val response: String,
    val requests: String,
    val vdoohTranslationId: String
)
