/*
 * Exception whose generated equals, hashCode and toString use only the five constructor fields,
 * never the fixed message.
 */
package cloud.dorvitia.library.exception

internal data class NoContentRecommendationException(
    val durationInMs: Long,
    val requests: String,
    val response: String,
    val type: String,
    val vdoohTranslationId: String
) :
    RuntimeException("No content for recommendation")
