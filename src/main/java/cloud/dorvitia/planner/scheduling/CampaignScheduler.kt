package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.factory.ImpressionFactory
import cloud.dorvitia.planner.model.Advertisement
import cloud.dorvitia.planner.model.AdvertisementResult
import cloud.dorvitia.planner.model.Campaign
import cloud.dorvitia.planner.model.GeoPosition
import cloud.dorvitia.planner.model.GluingAdResult
import cloud.dorvitia.planner.model.Impression
import cloud.dorvitia.planner.model.PlaylistSlotType
import cloud.dorvitia.planner.model.ResultAdType
import cloud.dorvitia.planner.model.SingleAdResult
import cloud.dorvitia.planner.model.createImpression
import cloud.dorvitia.planner.model.filterAndSort
import java.util.LinkedList
import java.util.Queue
import kotlin.math.min
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Main planner class for schedule records
 * @property repository source of campaigns and advertisements
 * @property dataHolder storage of the scheduling state
 * */
 class CampaignScheduler<G : GeoPosition>(
    private val repository: CampaignRepository<G>,
    private val dataHolder: PlannerDataHolder
) {

    /**
     * Following fields related to gluing process. Should not be accessible for class users
     * */
    private var currentGluingCampaign: Campaign? = null
    /**
     * Filled together with currentGluingCampaign. Both are cleared once the queue empties or the
     * campaign limit runs out.
     */
    private val adQueue: Queue<Advertisement> = LinkedList<Advertisement>()

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(this::class.java)
    }

    /**
     * Returns an ad to play
     * @param time to calculate impression
     * @param position position used to find campaigns
     * @param queuePosition position of the impression in the playlist
     * @param maxDuration maximum duration of the impression, 0 means no limit
     * @return an impression which corresponds data and scheduling rules
     * @see ImpressionFactory
     * */
    fun nextImpression(
        time: Long, position: G?,
        queuePosition: Int,
        maxDuration: Long = 0L
    ): Impression {
        // First iteration should take an ad from the gluing queue
        pollQueuedAd()?.let { ad ->
            return createImpression(
                advertisement = ad,
                time = time,
                adType = ResultAdType.common,
                slotType = PlaylistSlotType.random,
                queuePosition = queuePosition,
                slotIsEnded = adQueue.isEmpty() && (maxDuration - ad.duration) <= 0
            )
        }

        // else select a campaign or a plug
        val campaigns = repository.findCampaigns(time, position).filterAndSort(
            time = time,
            campaignLastShowTime = dataHolder.campaignLastShowTime,
            previousCampaign = dataHolder.prevCampaignId
        )

        if (campaigns.isNotEmpty()) {
            // Returns either an ad, or no ad plus the milliseconds a black screen must fill.
            val (ad, blackScreenDuration) = pickCampaign(campaigns, time, maxDuration)
            // For example, maxDuration 30000 and a 30000 ms black screen gives true. With maxDuration
            // 0 (no limit) it is true for any non-negative length.
            val noLoadingTime = (maxDuration - blackScreenDuration) <= 0
            if (ad != null) {
                // If createImpression yields null, a black screen of the same length takes the
                // slot.
                return createImpression(
                    advertisement = ad,
                    time = time,
                    adType = ResultAdType.common,
                    slotType = PlaylistSlotType.random,
                    queuePosition = queuePosition,
                    slotIsEnded = noLoadingTime
                ) ?: return ImpressionFactory.createBlackScreenImpression(
                    time = time,
                    slotType = PlaylistSlotType.random,
                    queuePosition = queuePosition,
                    duration = blackScreenDuration,
                    slotIsEnded = noLoadingTime
                )
            }

            return ImpressionFactory.createBlackScreenImpression(
                time = time,
                slotType = PlaylistSlotType.random,
                queuePosition = queuePosition,
                duration = blackScreenDuration,
                slotIsEnded = noLoadingTime
            )
        }

        // Here maxDuration only makes sense
        val ad = selectAdvertisement(maxDuration)

        // Plug path: the slot is marked ended only when no limit was given.
        if (ad != null) {
            return createImpression(
                advertisement = ad,
                time = time,
                adType = ResultAdType.plug,
                slotType = PlaylistSlotType.random,
                queuePosition = queuePosition,
                slotIsEnded = maxDuration <= 0
            )
        }

        // With a limit and no plug that fits, the black screen fills the whole remaining
        // maxDuration.
        if (maxDuration != 0L) {
            return ImpressionFactory.createBlackScreenImpression(
                time,
                PlaylistSlotType.random,
                queuePosition,
                maxDuration // Here maxDuration only makes sense
            )
        }

        // With no limit and nothing to show, a fixed 10-second black screen is used.
        return ImpressionFactory.createBlackScreenImpression(
            time = time,
            slotType = PlaylistSlotType.random,
            queuePosition = queuePosition,
            duration = 10 * 1000L
        )
    }

    fun hasPendingGluingAds(): Boolean {
        // pollQueuedAd clears the campaign when the last queued ad leaves, so both checks are
        // needed.
        return currentGluingCampaign != null && adQueue.isNotEmpty()
    }

    /**
     * Each polled ad lowers the shared campaign limit by one. For example, with limit 2 and three
     * queued ads, two are played and the third call drops the queue.
     */
    private fun pollQueuedAd(): Advertisement? {
        currentGluingCampaign?.let {
            if (it.limit <= 0) {
                currentGluingCampaign = null
                adQueue.clear()
                return null
            } else {
                if (adQueue.isNotEmpty()) {
                    val ad = adQueue.poll()
                    if (adQueue.isEmpty())
                        currentGluingCampaign = null
                    it.limit--
                    return ad
                }
            }
        }
        return null
    }

    /**
     * Select an advertisement and its duration in milliseconds from source information
     * @param campaigns sorted campaigns
     * @param time to calculate impression
     * @param maxDuration maximum duration, 0 means no limit
     * */
    private fun pickCampaign(
        campaigns: List<Campaign>,
        time: Long,
        maxDuration: Long
    ): Pair<Advertisement?, Long> {
        // Select campaign with the smallest calculatedPeriod
        val activeCampaign = campaigns
            .asSequence()
            .minByOrNull { it.campaignFrAndPeriod!!.calculatedPeriod }!!


        // Select first ad
        var currentCampaigns = campaigns
        // Trial selection runs on a copy, so rejected attempts leave the real state untouched. The
        // copy is committed only after an ad is accepted.
        var currentDataHolder = dataHolder.copy()
        // activeCampaign relies on a non-empty list and on every campaign having
        // campaignFrAndPeriod set. Otherwise the double-bang calls throw.
        var result = findNextAd(currentCampaigns, time, currentDataHolder, activeCampaign)

        // Each retry removes the campaign whose result was too long and starts again from a fresh
        // copy. The loop ends because the list shrinks every time.
        while (result != null && (maxDuration != 0L && result.totalDuration > maxDuration)) {
            currentCampaigns = currentCampaigns.filter { campaign -> campaign.id != result!!.campaign.id }
            currentDataHolder = dataHolder.copy()
            result = findNextAd(currentCampaigns, time, currentDataHolder, activeCampaign)
        }

        if (result == null) {
            // If no fr set [0<fr<T] then calculate time to start. This period should not be exceeded if possible
            val availableSec = if (maxDuration == 0L) {
                // For example, a period of 60 and lastShownTime 20 gives 40. A maxDuration of 30
                // would cut this to 30.
                activeCampaign.campaignFrAndPeriod!!.calculatedPeriod - dataHolder.lastShownTime
            } else {
                min(
                    maxDuration,
                    activeCampaign.campaignFrAndPeriod!!.calculatedPeriod - dataHolder.lastShownTime
                )
            }

            // With zero or negative seconds left, control falls through to the unlimited plug
            // below.
            if (availableSec > 0) {
                val plug = selectAdvertisement(availableSec)
                if (plug != null) {
                    return Pair(plug, plug.duration)
                }
                // No plug fits, so the caller shows a black screen for the available seconds.
                return Pair(null, availableSec)
            }

        } else {
            dataHolder.copyFrom(currentDataHolder)
            // For a gluing campaign, all its ads are queued and the first is returned now. The
            // rest go out on later nextImpression calls. If the limit is already used up, this
            // yields null and the plug path follows.
            val ad = if (result is GluingAdResult) {
                currentGluingCampaign = result.campaign
                adQueue.addAll(result.campaign.advertisements)
                pollQueuedAd()
            } else {
                if (result is SingleAdResult) {
                    result.ad
                } else {
                    null
                }
            }

            if (ad != null) {
                return Pair(ad, ad.duration)
            }
        }
        // Passing 0 lifts the duration check. Without any plug, a 3-second black screen is used.
        val plug = selectAdvertisement(0)

        return if (plug != null) {
            Pair(plug, plug.duration)
        } else {
            Pair(null, 3 * 1000L)
        }
    }

    private fun findNextAd(
        campaigns: List<Campaign>,
        time: Long,
        dataHolder: PlannerDataHolder,
        activeCampaign: Campaign
    ): AdvertisementResult? {
        // Campaigns arrive already sorted; the first one that produces a result wins.
        for (campaign in campaigns) {
            // Available seconds to show campaign
            var availableSeconds =
                campaign.campaignFrAndPeriod!!.calculatedPeriod - // For each campaign we need a calculated period
                        (time - (dataHolder.campaignStartTime[campaign.id]
                            ?: 0L)) / 1000 // Period of time from the beginning of campaign called

            // Time is in milliseconds and the period is in seconds. For example, a period of 60
            // that started 45000 ms ago leaves 15. At zero or below the period restarts, and for
            // the active campaign the ready flag and lastShownTime are reset too.
            if (availableSeconds <= 0) { // Current period is over, start a new one
                if (campaign.id == activeCampaign.id) {
                    dataHolder.isReady = false
                    dataHolder.lastShownTime = 0L
                }

                dataHolder.campaignStartTime[campaign.id] = time
                dataHolder.impressionCount[campaign.id] =
                    0                               // Skip stuff from previous period
                dataHolder.duration[campaign.id] = 0L
                availableSeconds = campaign.campaignFrAndPeriod!!.calculatedPeriod.toLong()
            }

            val shownTimes =
                dataHolder.impressionCount[campaign.id] ?: 0    // Impressions already shown this period

            if (availableSeconds >= 0) {
                if (shownTimes < campaign.campaignFrAndPeriod!!.calculateFr) { // Frequency is not reached yet
                    if (campaign.gluingAd) {

                        // A negative limit still returns a gluing result, but the counters stay
                        // unchanged.
                        if (campaign.limit >= 0) {              // Use gluing campaign with limit

                            if (campaign.id == activeCampaign.id) {
                                dataHolder.isReady = true
                            }

                            // Update holders data without an ad
                            dataHolder.campaignLastShowTime[campaign.id] =
                                time
                            dataHolder.prevCampaignId = campaign.id
                            dataHolder.impressionCount[campaign.id] =
                                (dataHolder.impressionCount[campaign.id] ?: 0) + 1

                            // save period time of gluing advertisement
                            if (shownTimes == 0) {
                                dataHolder.campaignStartTime[campaign.id] =
                                    time
                            }
                        }

                        return GluingAdResult(
                            campaign = campaign
                        )
                    } else {
                        // Select next ad
                        val ad = selectNextAdvertisement(campaign, availableSeconds, dataHolder)
                        // Null when the campaign has no advertisements.
                        if (ad != null) {
                            if (ad.campaign == activeCampaign.id) {
                                dataHolder.isReady = true
                            }

                            // Update holders data in map
                            dataHolder.prevCampaignId = campaign.id
                            dataHolder.impressionCount[ad.campaign] =
                                (dataHolder.impressionCount[ad.campaign] ?: 0) + 1
                            dataHolder.duration[ad.campaign] =
                                ad.duration + (dataHolder.duration[ad.campaign]
                                    ?: 0L) // How many seconds are already occupied by this campaign
                            if (shownTimes == 0) {  // If none of the ads has already been presented
                                // save period start time
                                dataHolder.campaignStartTime[campaign.id] =
                                    time

                            }
                            dataHolder.campaignLastAd[ad.campaign] =
                                ad.id       // remember last schedule ad
                            dataHolder.campaignLastShowTime[ad.campaign] =
                                time

                            return SingleAdResult(
                                campaign = campaign,
                                ad = ad
                            )
                        }
                    }
                }
            }
        }

        return null
    }

    /**
     * The parameter is a duration limit in seconds, where 0 accepts any length. Rotation starts
     * after the campaign's last scheduled ad and wraps around. For example, with ads A, B, C and B
     * last shown, the order tried is C, then A, then B.
     */
    private fun selectAdvertisement(
        maxDuration: Long
    ): Advertisement? {

        val campaign = repository.getCurrentCampaign()
        if (campaign != null) {
            var lidx = -1

            if (dataHolder.campaignLastAd.containsKey(campaign.id)) {
                for ((idx, advertisement) in campaign.advertisements.withIndex()) {
                    if (advertisement.id == dataHolder.campaignLastAd[campaign.id]) {
                        lidx = idx
                        break
                    }
                }
            }

            // With no recorded ad, lidx stays -1 and the search starts at index 0.
            val next = if (lidx == campaign.advertisements.lastIndex) 0 else lidx + 1

            for (idx in next..campaign.advertisements.lastIndex) {

                val advertisement = campaign.advertisements[idx]

                if (maxDuration == 0L || advertisement.duration <= maxDuration) {

                    dataHolder.campaignLastAd[campaign.id] =
                        advertisement.id       // remember last schedule ad

                    return advertisement
                }
            }

            // Second half of the wrap: the ads before the starting index.
            for (idx in 0 until next) {

                val advertisement = campaign.advertisements[idx]

                if (maxDuration == 0L || advertisement.duration <= maxDuration) {

                    dataHolder.campaignLastAd[campaign.id] =
                        advertisement.id       // remember last schedule ad

                    return advertisement
                }
            }
        }

        return null
    }
}
