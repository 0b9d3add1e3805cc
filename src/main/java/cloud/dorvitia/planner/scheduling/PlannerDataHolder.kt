package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.model.Impression
import java.util.LinkedList
import java.util.Queue

/**
 * Helper class for Planner to hold intermediate data between calls
 */
data class PlannerDataHolder(
    var prevCampaignId: Long = -1,
    var campaignLastAd: MutableMap<Long, Long> = mutableMapOf(), // artId to campaignId
    var campaignLastShowTime: MutableMap<Long, Long> = mutableMapOf(), // campaignId to lastShowTime
    var campaignStartTime: MutableMap<Long, Long> = mutableMapOf(), // campaignId to startTime
    var impressionCount: MutableMap<Long, Int> = mutableMapOf(), // artId to count
    var duration: MutableMap<Long, Long> = mutableMapOf() // artId to duration
) {
    /**
     * These properties are outside the constructor, so the generated equals, hashCode and toString
     * ignore them.
     */
    var imQueue: Queue<Impression> = LinkedList()
    var isReady: Boolean = false
    var lastShownTime: Long = 0

    /**
     * campaignLastAd is not cleared and survives a reset.
     */
    fun reset() {
        campaignLastShowTime.clear()
        campaignStartTime.clear()
        duration.clear()
        impressionCount.clear()
        prevCampaignId = -1
        imQueue.clear()
        isReady = false
        lastShownTime = 0
    }


    /**
     * Copies references, so both holders share the same maps and queue afterwards.
     */
    fun copyFrom(inDataHolder: PlannerDataHolder) {
        prevCampaignId = inDataHolder.prevCampaignId
        campaignLastAd = inDataHolder.campaignLastAd
        campaignLastShowTime = inDataHolder.campaignLastShowTime
        campaignStartTime = inDataHolder.campaignStartTime
        campaignStartTime = inDataHolder.campaignStartTime
        impressionCount = inDataHolder.impressionCount
        duration = inDataHolder.duration
        isReady = inDataHolder.isReady
        lastShownTime = inDataHolder.lastShownTime
        imQueue = inDataHolder.imQueue
    }

    /**
     * Maps and queue are copied into new collections. prevCampaignId, isReady and lastShownTime are
     * not carried over and start at -1, false and 0.
     */
    fun copy(): PlannerDataHolder {
        val dataHolder = PlannerDataHolder(
            campaignLastAd = campaignLastAd.toMutableMap(), campaignLastShowTime = campaignLastShowTime.toMutableMap(),
            campaignStartTime = campaignStartTime.toMutableMap(), impressionCount = impressionCount.toMutableMap(),
            duration = duration.toMutableMap())
        dataHolder.imQueue = LinkedList(imQueue)
        return dataHolder
    }
}
