/*
 * Holds a campaign's frequency, period, average duration and calculated counterparts.
 */
package cloud.dorvitia.planner.model

data class CampaignFrAndPeriod(
        val frequency: Float,
        val periodFr: Float,
        val avgDuration: Long,
        val calculateFr: Int,
        val calculatedPeriod: Int
)
