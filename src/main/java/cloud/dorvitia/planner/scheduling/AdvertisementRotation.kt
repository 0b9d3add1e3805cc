package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.model.Advertisement
import cloud.dorvitia.planner.model.Campaign

/**
 * Round-robin: returns the ad after the last one scheduled, wrapping to the first, and records it.
 * Returns null when availableSeconds is negative, the frequency is reached, or the campaign has no ads.
 */
fun selectNextAdvertisement(
    campaign: Campaign,
    availableSeconds: Long,
    dataHolder: PlannerDataHolder

): Advertisement? {

    val shownTimes =
        dataHolder.impressionCount[campaign.id] ?: 0

    if (availableSeconds >= 0 && shownTimes < campaign.campaignFrAndPeriod!!.calculateFr) {

        var lidx = -1

        if (dataHolder.campaignLastAd.containsKey(campaign.id)) {
            for ((idx, advertisement) in campaign.advertisements.withIndex()) {
                if (advertisement.id == dataHolder.campaignLastAd[campaign.id]) {
                    lidx = idx
                    break
                }
            }
        }

        // For example, with three ads and index 2 last used, next becomes 0. With an empty list,
        // next is 0 and nothing is returned.
        val next = if (lidx == campaign.advertisements.lastIndex) 0 else lidx + 1
        if (next <= campaign.advertisements.lastIndex) {
            val advertisement = campaign.advertisements[next]
            dataHolder.campaignLastAd[campaign.id] =
                advertisement.id   // remember last schedule ad

            return advertisement
        } else if (0 < next) {
            val advertisement = campaign.advertisements[0]
            dataHolder.campaignLastAd[campaign.id] =
                advertisement.id   // remember last schedule ad

            return advertisement
        }
    }

    return null
}
