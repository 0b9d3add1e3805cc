/*
 * Holds a campaign's data plus a lazily computed frequency-and-period record built from its time
 * window, maxLimitCount and ads. The getter is synchronized, so concurrent first reads compute the
 * record once. equals and hashCode ignore limit, maxLimitCount and both category lists.
 */
package cloud.dorvitia.planner.model

import kotlin.math.floor

data class Campaign(
    val id: Long,
    val startTime: Long,
    val endTime: Long,
    var limit: Int,
    val period: Int,
    val advertisements: List<Advertisement>,
    val maxLimitCount: Long,
    val gluingAd: Boolean = false,
    var isPlug: Boolean = false,
    val separationCategories: List<Category> = listOf(),
    val segmentationCategories: List<Category> = listOf(),
) {
    /**
     * Each ad's settings are merged with duplicates dropped, in first-seen order. The list is
     * built once, at construction.
     */
    val timeSettings = advertisements.asSequence().map { it.timeSettings }.flatten().distinct().toList()

    var campaignFrAndPeriod: CampaignFrAndPeriod? = null
        /**
         * The value is computed on first read and cached. Assigning null makes the next read
         * recompute it.
         */
        @Synchronized
        get() {
            if (field == null) {
                // Throws when maxLimitCount is zero or negative.
                if (maxLimitCount <= 0) {
                    throw RuntimeException("Unable to calculate campaign frequency and period")
                }

                val period = (endTime - startTime) / 1000 // in seconds
                // Gives shows per minute over the whole window; for example, 90 over a one-hour
                // window gives 1.5.
                val frequency = maxLimitCount.toFloat() / period * 60
                // With gluing, all ads play as one block, so the frequency is divided by the ad
                // count.
                val adjustedFrequency = frequency / if (gluingAd) advertisements.size else 1
                // Gives seconds between shows: 1.5 per minute gives 40.
                val adjustedPeriod = 60 / adjustedFrequency
                // A glued block lasts the sum of the ad durations; otherwise this is the integer
                // mean.
                val duration = if (gluingAd) advertisements.sumOf { it.duration } else advertisements.sumOf { it.duration } / advertisements.size
                var adjustedPeriodMinutes = adjustedFrequency
                var counter = 60
                val adjustedMaxLimitCount = if (gluingAd) maxLimitCount / advertisements.size else maxLimitCount
                // Widens the window by 60 seconds at a time until it holds a whole number of
                // shows; for example, 1.5 per minute becomes 3 shows with counter 120.
                while (adjustedPeriodMinutes % 1 != 0f) {
                    counter += 60
                    adjustedPeriodMinutes = adjustedFrequency * counter / 60
                    // Once the count reaches the limit, it falls back to the floor of the
                    // frequency (at least 1) and the seconds those shows span.
                    if (adjustedPeriodMinutes >= adjustedMaxLimitCount) {
                        adjustedPeriodMinutes = if (adjustedFrequency > 1) floor(adjustedFrequency) else 1f
                        counter = (adjustedPeriodMinutes * 60 / adjustedFrequency).toInt()
                        break
                    }
                }
                field = CampaignFrAndPeriod(adjustedFrequency, adjustedPeriod, duration, adjustedPeriodMinutes.toInt(), counter)
            }
            return field
        }

    /**
     * isPlug is mutable and is compared, so changing it alters equality and the hash of a stored
     * campaign.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Campaign) {
            return false
        }
        if (this.id != other.id) {
            return false
        }
        if (this.startTime != other.startTime) {
            return false
        }
        if (this.endTime != other.endTime) {
            return false
        }
        if (this.period != other.period) {
            return false
        }
        if (this.advertisements != other.advertisements) {
            return false
        }
        if (this.gluingAd != other.gluingAd) {
            return false
        }
        if (this.isPlug != other.isPlug) {
            return false
        }
        if (this.timeSettings != other.timeSettings) {
            return false
        }
        return true
    }

    /**
     * Hashes the same fields that equals compares, so equal campaigns hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + period
        result = 31 * result + advertisements.hashCode()
        result = 31 * result + gluingAd.hashCode()
        result = 31 * result + isPlug.hashCode()
        result = 31 * result + timeSettings.hashCode()
        return result
    }


}
