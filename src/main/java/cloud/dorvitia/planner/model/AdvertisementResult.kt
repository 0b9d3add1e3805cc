/*
 * Open result type pairing a campaign with a total duration.
 */
package cloud.dorvitia.planner.model

open class AdvertisementResult(
    val campaign: Campaign,
    val totalDuration: Long
)
