/*
 * Declares the source that CampaignScheduler reads campaigns from, both those matching a time and
 * optional position and one current campaign whose ads are used when no matching campaign yields
 * an ad.
 */
package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.model.Advertisement
import cloud.dorvitia.planner.model.AdvertisementWithNeedLoadSign
import cloud.dorvitia.planner.model.Campaign
import cloud.dorvitia.planner.model.GeoPosition

interface CampaignRepository<in G : GeoPosition> {
    /**
     * The scheduler filters and sorts this list itself and passes a null position when it has
     * none.
     */
    fun findCampaigns(
        time: Long,
        position: G?
    ): List<Campaign>

    /**
     * A null result leaves the scheduler with no fallback ad, so it returns a black screen.
     */
    fun getCurrentCampaign(): Campaign?

    fun findAdvertisements(position: G): List<Advertisement>

    fun getAdvertisementNeedingLoad(adId: Long): AdvertisementWithNeedLoadSign

    fun updateState(adId: Long, needLoad: Boolean)

    fun selectResult(adId: Long, position: G?, skipRecommendation: Boolean): SelectionResult

    fun getPeriodHistory(time: Long): Pair<Long?, Array<Long>>?

    fun getCurrentTime(): Long

    fun hardLoadAdvertisement(adId: Long)
}
