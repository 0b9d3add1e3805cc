/*
 * Steps through a fixed list of playlist slots, producing one impression per call. nextImpression
 * stays on the current slot while the CampaignScheduler reports pending gluing ads or an
 * auto-range slot still has time left. Otherwise it advances to the next slot and builds the
 * impression by slot type: a fixed advertisement with a plug or black-screen fallback, a
 * programmatic impression, or a scheduler pick. The data holder is shared with the scheduler,
 * accumulates shown time, and keeps the per-campaign last-ad ids that rotate plugs through the
 * repository's current campaign.
 */
package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.factory.ImpressionFactory
import cloud.dorvitia.planner.model.Advertisement
import cloud.dorvitia.planner.model.Campaign
import cloud.dorvitia.planner.model.GeoPosition
import cloud.dorvitia.planner.model.Impression
import cloud.dorvitia.planner.model.PlaylistSlot
import cloud.dorvitia.planner.model.PlaylistSlotType
import cloud.dorvitia.planner.model.ResultAdType

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Suppress("DuplicatedCode")
class SlotPlanner<G : GeoPosition>(
        repository: CampaignRepository<in G>,
        private val slots: List<PlaylistSlot>,
        private val dataHolder: PlannerDataHolder
) : Planner<G> {

    private val repository: CampaignRepository<G> = repository as CampaignRepository<G>
    private val randomPlanner = CampaignScheduler(this.repository, dataHolder)

    /**
     * Index of the slot in play; -1 makes the first advance land on slot 0, and advancing past the
     * last slot wraps to 0.
     */
    private var currentIndex = -1
    /**
     * Time left in the current auto-range slot; it can go negative, which ends the slot just as
     * zero does. With 30000 ms and three 12000 ms impressions it goes 18000, 6000, -6000, and the
     * next call moves on.
     */
    private var remainingDuration = 0L // milliseconds

    override fun nextImpression(time: Long, pos: G?, skipRecommendation: Boolean): Impression {
        val impression = if (randomPlanner.hasPendingGluingAds() || remainingDuration > 0) {
            randomPlanner.nextImpression(time, pos, currentIndex, remainingDuration)
        } else {
            currentIndex = if (currentIndex >= slots.lastIndex) 0 else currentIndex + 1

            val slot = slots[currentIndex]
            when (slot.playlistSlotType) {
                PlaylistSlotType.fixed -> {
                    // Fixed and programmatic slots set the previous campaign id to -1 in the
                    // holder that the scheduler also receives.
                    dataHolder.prevCampaignId = -1
                    val advertisementNeedingLoad = repository.getAdvertisementNeedingLoad(slot.advertisementId!!)
                    advertisementNeedingLoad.let {
                        // State is updated when the ad is missing or still needs loading, passing
                        // the needLoad flag.
                        if (it.ad == null || advertisementNeedingLoad.needLoad) {
                            repository.updateState(slot.advertisementId, advertisementNeedingLoad.needLoad)
                        }
                    }
                    advertisementNeedingLoad.ad?.let {
                        Impression(it.id, it.campaign, it.duration, time, ResultAdType.common, PlaylistSlotType.fixed, currentIndex)
                    } ?: plugImpression(time, PlaylistSlotType.fixed, currentIndex)
                    ?: ImpressionFactory.createBlackScreenImpression(
                                    time,
                                    PlaylistSlotType.fixed,
                                    currentIndex
                            )
                }

                PlaylistSlotType.programmatic -> {
                    dataHolder.prevCampaignId = -1
                    ImpressionFactory
                            .createProgrammaticImpression(
                                    time,
                                    slot.availableDuration,
                                    currentIndex
                            )
                }

                PlaylistSlotType.autoRange -> {
                    // Only auto-range slots set remainingDuration, so later calls keep drawing
                    // from the scheduler for this slot.
                    remainingDuration = slot.availableDuration
                    randomPlanner.nextImpression(time, pos, currentIndex, remainingDuration).let {
                        // Black screens longer than 10 s are cut to 10000 ms, and the cut value is
                        // what gets subtracted from remainingDuration below.
                        if (it.type == ResultAdType.blackScreen && it.duration > 10 * 1000) {
                            it.copy(duration = 10 * 1000)
                        } else {
                            it
                        }
                    }
                }

                PlaylistSlotType.random -> {
                    randomPlanner.nextImpression(time, pos, currentIndex).let {
                        if (it.type == ResultAdType.blackScreen && it.duration > 10 * 1000) {
                            it.copy(duration = 10 * 1000)
                        } else {
                            it
                        }
                    }
                }
            }
        }
        // Shown time accumulates only once the holder reports ready.
        if (dataHolder.isReady) {
            dataHolder.lastShownTime += impression.duration
        }

        if (remainingDuration > 0) {
            remainingDuration -= impression.duration
        }
        return impression
    }

    /**
     * Returns the ad after the campaign's last recorded one, wrapping to the start, and records
     * it. With ads a, b, c and last b it returns c; with last c, or with no recorded last
     * (indexOfFirst gives -1), it returns a. An empty list leaves both ranges empty and gives
     * null.
     */
    private fun nextAdvertisement(campaign: Campaign): Advertisement? {
        var currentIndex = campaign.advertisements
                .indexOfFirst { it.id == dataHolder.campaignLastAd[campaign.id] }

        currentIndex = if (currentIndex == campaign.advertisements.lastIndex) 0 else currentIndex + 1

        for (i in currentIndex..campaign.advertisements.lastIndex) {
            val advertisement = campaign.advertisements[i]
            dataHolder.campaignLastAd[campaign.id] = advertisement.id
            return advertisement
        }

        // wrap around to the start of the list
        for (i in 0 until currentIndex) {
            val advertisement = campaign.advertisements[i]
            dataHolder.campaignLastAd[campaign.id] = advertisement.id
            return advertisement
        }

        return null
    }

    private fun plugImpression(time: Long, type: PlaylistSlotType, currentIndex: Int): Impression? {
        // Plugs come from the repository's current campaign; no campaign or no ad gives null, and
        // the caller then falls back to a black screen.
        val current = repository.getCurrentCampaign()
        logger.debug("Plug campaign: {}", current)
        val nextAd = current?.let { nextAdvertisement(it) }
        return nextAd?.let {
            Impression(nextAd.id, nextAd.campaign, nextAd.duration, time, ResultAdType.plug, type, currentIndex)
        }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(this::class.java)
    }
}
