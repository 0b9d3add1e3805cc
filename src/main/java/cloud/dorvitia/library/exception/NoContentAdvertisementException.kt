package cloud.dorvitia.library.exception

/**
 * A null ad leaves no id in the message; durationInMsc defaults to 3000.
 */
class NoContentAdvertisementException(
    val durationInMsc: Long = 3000,
    ad: Long? = null
) : RuntimeException("No content for advertisement ${ad ?: ""}")
