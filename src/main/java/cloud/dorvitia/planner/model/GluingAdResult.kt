/*
 * Campaign result whose duration is its advertisements' summed duration.
 */
package cloud.dorvitia.planner.model

class GluingAdResult(
        campaign: Campaign
) : AdvertisementResult(campaign, campaign.advertisements.sumByLong { it.duration })
