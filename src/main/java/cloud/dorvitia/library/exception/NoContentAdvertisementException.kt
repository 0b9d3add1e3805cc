package cloud.dorvitia.library.exception

/**
 * A null ad leaves no id in the message; durationInMs defaults to 3000.
 */
class NoContentAdvertisementException(
    val durationInMs: Long = 3000,
    ad: Long? = null
) : RuntimeException("No content for advertisement ${ad ?: ""}")
