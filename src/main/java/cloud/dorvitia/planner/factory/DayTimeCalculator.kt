/*
 * Splits an instant into a weekday numbered Monday 1 to Sunday 7 and the whole seconds elapsed
 * since local midnight in the given time zone.
 */
package cloud.dorvitia.planner.factory

import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

internal object DayTimeCalculator {
    fun getWeekdayAndSecondsOfDay(
        timeMillis: Long = System.currentTimeMillis(),
        timeZone: TimeZone = TimeZone.getDefault()
    ): Pair<Int, Long> {
        val calendar = Calendar.getInstance(timeZone)
        calendar.timeInMillis = timeMillis
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.timeZone = timeZone

        val weekday = calendar.get(Calendar.DAY_OF_WEEK)
        val beginningOfDayInMillis = calendar.timeInMillis
        // Partial seconds are truncated; for example, 01:30:05.900 local gives 5405.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis - beginningOfDayInMillis)

        return Pair(
            when (weekday) {
                // Calendar numbers Sunday 1 and Monday 2, so the Sunday branch is needed.
                Calendar.SUNDAY -> 7
                else -> weekday - 1
            }, seconds
        )
    }
}
