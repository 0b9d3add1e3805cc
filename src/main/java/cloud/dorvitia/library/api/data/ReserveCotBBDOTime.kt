/*
 * One schedule slot of a ReserveCotBBDOItem, given as integer start and end times.
 */
package cloud.dorvitia.library.api.data

data class ReserveCotBBDOTime(
    val startTime : Int,
    val endTime : Int
)
