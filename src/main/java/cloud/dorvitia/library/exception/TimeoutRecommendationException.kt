/*
 * Carries the same five fields as the no-content exception but with a timeout message, so equal
 * fields mean equal objects.
 */
package cloud.dorvitia.library.exception

internal data class TimeoutRecommendationException(
    val durationInMs: Long,
    val requests: String,
    val response: String,
    val type: String,
    val vdoohTranslationId: String
) :
    RuntimeException("Recommendation load timeout exception")
