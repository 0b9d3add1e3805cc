/*
 * Groups RecommendationAdv entries with their frame, type, reqId and nullable additional info.
 */
package cloud.dorvitia.library.api.data

data class RecommendationAdvList(
    val medias : List<RecommendationAdv>,
    val frame : Long,
    val type : String,
    val reqId : String,
    val additionalInfo : RecommendationAdditionalInfo?,
)
