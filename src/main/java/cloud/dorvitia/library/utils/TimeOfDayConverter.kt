package cloud.dorvitia.library.utils

import java.util.Calendar
import java.util.concurrent.TimeUnit

object TimeOfDayConverter {

    /**
     * Turns seconds since midnight into the epoch millis of the next moment with that time of day
     * (today if it is still ahead, otherwise tomorrow).
     */
    fun toNextEpochMillis(secondsOfDay: Int?): Long? {
        // A null time of day yields null rather than a timestamp.
        if (secondsOfDay == null) return null
        val totalSeconds = secondsOfDay.toLong()
        // Splits the seconds into clock fields, e.g. 3723 becomes 1 h, 2 min, 3 s.
        val hours = TimeUnit.SECONDS.toHours(totalSeconds)
        val minutes = TimeUnit.SECONDS.toMinutes(totalSeconds - TimeUnit.HOURS.toSeconds(hours))
        val seconds = totalSeconds - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes)
        val currentCal = Calendar.getInstance()
        currentCal[Calendar.HOUR_OF_DAY] = hours.toInt()
        currentCal[Calendar.MINUTE] = minutes.toInt()
        currentCal[Calendar.SECOND] = seconds.toInt()
        currentCal[Calendar.MILLISECOND] = 0
        val timeOfToday = currentCal.time.time
        // A time equal to the current millisecond still counts as today, because the comparison is
        // strict.
        return if (timeOfToday < System.currentTimeMillis()) {
            // A calendar day, so a daylight saving change before tomorrow keeps the time of day.
            currentCal.add(Calendar.DAY_OF_MONTH, 1)
            currentCal.timeInMillis
        } else {
            timeOfToday
        }
    }
}
