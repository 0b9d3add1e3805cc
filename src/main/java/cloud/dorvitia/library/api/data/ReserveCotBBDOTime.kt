package cloud.dorvitia.library.api.data

/**
 * Holds any pair of Ints; the constructor checks no ordering between them.
 */
internal data class ReserveCotBBDOTime(
    val startTime : Int,
    val endTime : Int
)
