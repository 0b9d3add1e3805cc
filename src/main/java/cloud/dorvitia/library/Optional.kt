package cloud.dorvitia.library

/**
 * Lets a null result travel as a non-null value, for example through RxJava, which rejects nulls.
 */
data class Optional<out T>(val result: T?)
