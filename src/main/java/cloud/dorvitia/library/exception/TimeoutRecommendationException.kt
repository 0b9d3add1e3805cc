package cloud.dorvitia.library.exception

/**
 * Equality uses these fields only; every instance carries the same fixed message.
 */
internal data class TimeoutRecommendationException(
    val durationInMsc: Long,
    val request: String,
    val response: String,
    val type: String,
    val vdoohTranslationId: String
) :
    RuntimeException("Recommendation load timeout exception")
