/*
 * Value record of one successful show: frame, advertisement, type, count strings and reqId.
 */
package cloud.dorvitia.library.api.data

data class RecommendationShowSuccess(
    val frame: Long,
    val advertisementId: Long,
    val type : String,
    val counts : List<String>,
    val reqId : String
)
