/*
 * Adapts the local database to the planner's PlaylistRepository contract by turning DAO rows into
 * Campaign and Advertisement models, each carrying its time settings for frameId. findCampaigns
 * loads normal campaigns for a timestamp, writes their impression limits onto them, derives pacing
 * and keeps only ads that pass a weight-or-geo filter. getCurrentCampaign and findAdvertisements
 * work from the plug campaign instead. selectResult may swap an id for a geo-specific one before
 * loading, and both loading calls are handed on to displayController.
 */
package cloud.dorvitia.library

import cloud.dorvitia.library.core.DisplayController
import cloud.dorvitia.library.model.ScheduleDataModel
import cloud.dorvitia.library.sync.DatabaseManager
import cloud.dorvitia.planner.model.Advertisement
import cloud.dorvitia.planner.model.AdvertisementWithNeedLoadSign
import cloud.dorvitia.planner.model.Campaign
import cloud.dorvitia.planner.model.TimeSetting
import cloud.dorvitia.planner.scheduling.FallbackSelection
import cloud.dorvitia.planner.scheduling.PlaylistRepository
import cloud.dorvitia.planner.scheduling.PrimarySelection
import cloud.dorvitia.planner.scheduling.SelectionResult

import java.io.File

/**
 * Serves the planner's campaign and advertisement queries from the local database, and filters by
 * geo position through geoSettingsRepository. Every query is scoped to frameId.
 */
abstract class AbstractCampaignPlanner<T>(private val geoSettingsRepository: GeoSettingsRepository,
                                               internal val databaseManager: DatabaseManager,
                                               internal val scheduleData: ScheduleDataModel,
                                               private val frameId: Long,
                                               private val displayController: DisplayController) : PlaylistRepository<T, GeoPositionWrapper> {

    override fun getCurrentCampaign(): Campaign? {
            val campaign = databaseManager.campaignsDao.loadPlugCampaign()
            if (campaign != null) {
                val campaignAds = databaseManager.advertisementDao.loadAdvertisementsByPlugCampaign(campaign.id, frameId)
                val advertisements = campaignAds.map { campaignAd -> Advertisement(campaignAd.id, campaignAd.campaignId, campaignAd.duration, campaignAd.campaignWeight, campaignAd.type, campaignAd.programmaticProvider, getTimeSettings(campaignAd.id)) }
                // The plug campaign is built with zero remaining impressions, zero interval, zero
                // limit count and gluing off, so it carries no pacing.
                return Campaign(campaign.id, campaign.dateStart, campaign.dateEnd, 0, 0, advertisements, 0, false)
            }
            return null
        }

    /**
     * Campaigns are filtered by limits, mapped to models with their filtered ads, and then dropped
     * if no ad survived, in that order.
     */
    override fun findCampaigns(timestamp: Long, position: GeoPositionWrapper?): List<Campaign> {
        return databaseManager.campaignsDao.loadNormalCampaigns(timestamp).asSequence()
                .filter { campaign ->
                    val (limitCount, showCount) = databaseManager.impressionLimitsDao.limitsById(campaign.id)
                    campaign.limitCount = limitCount
                    campaign.showCount = showCount
                    // Dropping campaigns with a limit of 0 also keeps the division in the map step
                    // from dividing by zero.
                    limitCount != 0
                }
                .map { campaignModel ->
                    // seconds between impressions over the campaign's lifetime
                    val interval = (campaignModel.dateEnd - campaignModel.dateStart) / 1000 / campaignModel.limitCount
                    // Not clamped, so a show count above the limit yields a negative remainder.
                    val remaining = campaignModel.limitCount - campaignModel.showCount
                    // A null position is passed through as null to getAdvertisementIds.
                    val ads = geoSettingsRepository.getAdvertisementIds(position?.position).joinToString(",")
                    // Ads with weight below 2 always pass, and geo ads pass only if listed. With
                    // ids 5 and 9 this gives "and ((adv.weight<2) or (adv.id IN (5,9))) ", while
                    // an empty list or null position gives "and ((adv.weight<2) ) ".
                    val locationQuery = "and ((adv.weight<2) ${if (ads.isNotEmpty() && position != null) "or (adv.id IN ($ads))" else ""}) "
                    val campaignAds = databaseManager.advertisementDao.loadAdvertisementsByCampaign(campaignModel.id, frameId, locationQuery, timestamp)
                    val advertisements = campaignAds.map { campaignAd -> Advertisement(campaignAd.id, campaignAd.campaignId, campaignAd.duration, campaignAd.campaignWeight, campaignAd.type, campaignAd.programmaticProvider, getTimeSettings(campaignAd.id)) }
                    Campaign(campaignModel.id, campaignModel.dateStart, campaignModel.dateEnd, remaining, interval.toInt(), advertisements,
                            campaignModel.limitCount.toLong(), campaignModel.gluingAd,
                            separationCategories = campaignModel.separationCategories,
                            segmentationCategories = campaignModel.segmentationCategories)
                }
                .filter { it.advertisements.isNotEmpty() }
                .toList()
    }


    /**
     * If no row exists for the frame, the result carries a null advertisement and a false load
     * flag.
     */
    override fun getAdvertisementNeedingLoad(adId: Long): AdvertisementWithNeedLoadSign {
        var notDownloadYet = false
        var advertisement: Advertisement? = null
        val ad = databaseManager.frameAdvertisementDao.getFrameAdvertisementWithMetaDataById(adId, frameId)
        if (ad != null) {
            // A null file path becomes File(""), which does not exist, so such an ad is reported
            // as still needing a download.
            notDownloadYet = !File(ad.filePath ?: "").exists()
            advertisement = Advertisement(ad.advertisementId, ad.campaignId, ad.durationInMsc, ad.campaignWeight, ad.type, ad.programmaticProvider, getTimeSettings(adId))
        }
        return AdvertisementWithNeedLoadSign(advertisement, notDownloadYet)
    }

    override fun updateState(adId: Long, needLoad: Boolean) {
        displayController.hardLoadAdvertisements(adId,needLoad)
    }

    override fun selectResult(advertisementId: Long, position: GeoPositionWrapper?, skipRecommendation: Boolean): SelectionResult {
        // The geo lookup runs only when the ad has a position and a position was supplied.
        // Otherwise the requested id is used unchanged, even for geo-bound ads.
        val id: Long = if (databaseManager.advertisementDao.isHavePosition(advertisementId) && position != null) {
            // We are outside the geographic zone of this advertising
            geoSettingsRepository.findAdvertisementId(advertisementId, position.position) ?: return FallbackSelection(null)
        } else {
            advertisementId
        }
        // skipRecommendation is passed straight to the DAO query.
        val advertisement = databaseManager.advertisementDao.getLoadedAdvertisementByIdFrame(id, frameId, skipRecommendation)
        return if (advertisement != null) {
            val ad = Advertisement(advertisement.id, advertisement.campaignId, advertisement.duration, advertisement.campaignWeight, advertisement.type, advertisement.programmaticProvider, getTimeSettings(advertisementId))
            PrimarySelection(ad)
        } else {
            // An ad that is missing or not loaded yields PrimarySelection(null), whereas a geo
            // miss above yields FallbackSelection(null).
            PrimarySelection(null)
        }
    }

    /**
     * adId is the advertisement id.
     */
    private fun getTimeSettings(adId: Long): List<TimeSetting> {
        // Rows come only from this frame, and start and end are widened to Long.
        return databaseManager.timeSettingsDao.loadTimeSettingsByAdId(adId, frameId)
                .map { setting -> TimeSetting(setting.day, setting.start.toLong(), setting.end.toLong()) }
    }

    override fun getPeriodHistory(time: Long): kotlin.Pair<Long?, Array<Long>>? {
        // A null result from the DAO is returned as is.
        return databaseManager.planningResultDao.getData(frameId, time)
    }

    override fun getCurrentTime(): Long {
        return databaseManager.sharedDao.getGenTimestamp(frameId)
    }

    override fun hardLoadAdvertisement(adId: Long) {
        // Unlike updateState, this uses the overload without needLoad.
        displayController.hardLoadAdvertisements(adId);
    }

    /**
     * position is non-null here, so only an empty id list drops the IN clause.
     */
    override fun findAdvertisements(position: GeoPositionWrapper): List<Advertisement> {
        val campaign = databaseManager.campaignsDao.loadPlugCampaign()
        if (campaign != null) {
            val ads = geoSettingsRepository.getAdvertisementIds(position.position).joinToString(",")
            // Same weight and geo filter as findCampaigns, but evaluated at wall-clock time
            // rather than getCurrentTime.
            val locationQuery = "and ((adv.weight<2) ${if (ads.isNotEmpty()) "or (adv.id IN ($ads))" else ""}) "
            val campaignAds = databaseManager.advertisementDao.loadAdvertisementsByCampaign(campaign.id, frameId, locationQuery, System.currentTimeMillis())
            return campaignAds.map { campaignAd -> Advertisement(campaignAd.id, campaignAd.campaignId, campaignAd.duration, campaignAd.campaignWeight, campaignAd.type, campaignAd.programmaticProvider, getTimeSettings(campaignAd.id)) }
        }
        // With no plug campaign there is nothing to search, so the result is empty.
        return emptyList()
    }
}
