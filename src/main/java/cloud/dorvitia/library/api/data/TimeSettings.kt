/*
 * Value record of integer start and end values plus a list of integer days.
 */
package cloud.dorvitia.library.api.data

data class TimeSettings(
    val start: Int,
    val end: Int,
    val days: List<Int>
)
