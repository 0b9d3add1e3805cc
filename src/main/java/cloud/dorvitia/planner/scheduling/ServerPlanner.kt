/*
 * Plays a server-supplied list of advertisement ids for one frame, looping through it with one
 * impression per call. nextImpression loads the list and its end time from the repository's period
 * history when no list is held or the end has passed. It refetches the list when the repository's
 * current time differs from the time recorded at the last reset, and then pickImpression selects
 * the ad at the cursor. An empty selection sends findNextAdvertisement around the list looking for
 * a filled one, falling back to a rotating plug advertisement for the position. Any path without a
 * list or an ad yields a black-screen impression.
 */
package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.factory.ImpressionFactory
import cloud.dorvitia.planner.model.Advertisement
import cloud.dorvitia.planner.model.GeoPosition
import cloud.dorvitia.planner.model.Impression
import cloud.dorvitia.planner.model.PlannerPlaylist
import cloud.dorvitia.planner.model.PlaylistSlotType
import cloud.dorvitia.planner.model.ResultAdType
import cloud.dorvitia.planner.model.createImpression

import java.text.SimpleDateFormat
import java.util.Calendar

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ServerPlanner<G : GeoPosition>(
        repository: CampaignRepository<in G>,
        private val frameId: Long
) : Planner<G> {

    /**
     * The unchecked cast turns the contravariant parameter type into CampaignRepository<G>, so it
     * can be stored and called with this planner's own position type.
     */
    private val repository: CampaignRepository<G> = repository as CampaignRepository<G>

    /**
     * Cursor into adIds for the next selection; it may point one past the end, which
     * pickImpression and playlist both treat as 0.
     */
    private var currentIndex = 0
    private var adIds: Array<Long>? = null
    private var currentAdId: Long? = null
    private var previousAdId: Long? = null
    /**
     * Repository time recorded by resetPlaylist or after an unchanged refetch; a mismatch with
     * getCurrentTime triggers a refetch.
     */
    private var updateTimestamp: Long = -1
    /**
     * -1 is the initial marker and null means the held list has no end time; playlist formats
     * neither, and -1 also expires the list on the first call for any impression time of -1 or
     * more.
     */
    private var endTime: Long? = -1
    private val timeFormat = SimpleDateFormat("HH:mm:ss dd.MM.yyyy")
    /**
     * Rotating index into the plug advertisements; starting at -1 makes the first pick index 0.
     */
    private var plugIndex = -1

    override fun playlist(): PlannerPlaylist? {

        return adIds?.let { adIds ->
            val index = if (currentIndex >= adIds.size) 0 else currentIndex
            // The value passed is the cursor minus two, wrapped: with 5 ids, index 0 gives 3,
            // index 1 gives 4 and index 3 gives 1.
            val nextAdvertisementId = when (index) {
                0 -> adIds.lastIndex - 1
                1 -> adIds.lastIndex
                else -> index - 2
            }
            // The end time is formatted only when it is neither null nor the -1 marker.
            PlannerPlaylist(adIds, if ((endTime == null || endTime != -1L) && endTime != null)
                timeFormat.format(endTime) else null,
                    nextAdvertisementId, previousAdId)
        }
    }

    override fun nextImpression(time: Long, position: G?, skipRecommendation: Boolean): Impression {
        // Shifts time by the default zone's raw offset from Calendar; this shifted value is
        // compared with the end time and sent to getPeriodHistory, while impressions are built
        // from the unshifted time.
        val impressionTime = time + Calendar.getInstance().get(Calendar.ZONE_OFFSET)
        // Black-screen default, returned when there is no history, when the list is empty, or when
        // no advertisement is selected.
        val impression = ImpressionFactory.createBlackScreenImpression(time, PlaylistSlotType.autoRange, 0)
        logger.debug("ServerPlanner next impression for frame({}) skip recommendation = {}",
                frameId, skipRecommendation)
        val end = endTime;
        logger.debug("ServerPlanner part endTime {} impressionTime {}", end, impressionTime)
        // An expired part drops the list, so the block below loads the part covering
        // impressionTime.
        if (end != null && impressionTime >= end) {
            logger.debug("Part end time < currentTime for frame {}", frameId)
            adIds = null
        }
        if (adIds == null) {
            // With no history for this time, nothing is planned and the black screen is returned;
            // the pair holds the end time first and the ids second.
            val playlistHistoric = repository.getPeriodHistory(impressionTime) ?: return impression
            resetPlaylist(playlistHistoric.second, playlistHistoric.first)
        }

        val timestamp = repository.getCurrentTime()

        // The plan was regenerated; check whether this part changed
        if (updateTimestamp != timestamp) {
            logger.debug("Different updateTimestamp for frame {}", frameId)
            // A missing history here also returns the black screen but leaves the held list and
            // timestamp as they are, so the next call tries again.
            val playlistHistoric = repository.getPeriodHistory(impressionTime) ?: return impression
            val newEndTime = playlistHistoric.first
            val newList = playlistHistoric.second
            val currentList = adIds
            if (currentList != null) {
                if (!currentList.contentEquals(newList)) {
                    logger.debug("Content is Different for frame {} DefaultList = {} newList = {}",
                            frameId, currentList, newList)
                    resetPlaylist(newList, newEndTime)
                } else {
                    logger.debug("After update genTimestamp content result no changed for frame {}",
                            frameId)
                    // With the same ids, only the timestamp and end time move, so the cursor keeps
                    // its place.
                    updateTimestamp = timestamp
                    endTime = newEndTime
                }
            }
        }

        // An empty list would make pickImpression index out of bounds, so the call ends here.
        if (adIds == null || adIds!!.isEmpty()) {
            return impression
        }

        return pickImpression(position, skipRecommendation, impression, time)
    }

    /**
     * Selects the ad at the cursor and advances the cursor past whatever was used; an empty
     * selection of either kind hands over to findNextAdvertisement, whose returned index becomes
     * the new cursor. previousAdId and currentAdId shift on every call, even when nothing was
     * found.
     */
    private fun pickImpression(position: G?, skipRecommendation: Boolean, impression: Impression, time: Long): Impression {
        var durationImpression: Impression = impression
        val partAdIds = adIds
        if (partAdIds != null) {
            if (currentIndex >= partAdIds.size) {
                currentIndex = 0
            }
            val adId = partAdIds[currentIndex]

            // Deadline for the search in findNextAdvertisement, enforced only when
            // skipRecommendation is true.
            val timeoutTime = System.currentTimeMillis() + 1500

            var selection = repository.selectResult(adId, position, skipRecommendation)
            val firstSelection = selection
            when (selection) {
                is FallbackSelection -> {
                    if (selection.advertisement == null) {
                        // Find the next non-empty advertisement after the current index

                        val findNextAdvertisement = findNextAdvertisement(partAdIds, currentIndex, position, skipRecommendation, timeoutTime)
                        currentIndex = findNextAdvertisement.second
                        selection = findNextAdvertisement.first

                    } else {
                        currentIndex++
                    }

                }
                is PrimarySelection -> {
                    if (selection.advertisement == null) {
                        // Asks the repository to load the missing primary advertisement before
                        // searching onward.
                        repository.hardLoadAdvertisement(adId)
                        // Find the next non-empty advertisement after the current index
                        val findNextAdvertisement = findNextAdvertisement(partAdIds, currentIndex, position, skipRecommendation, timeoutTime)
                        currentIndex = findNextAdvertisement.second
                        selection = findNextAdvertisement.first

                    } else {
                        currentIndex++
                    }
                }
            }
            // adId is still the id first tried, not one reached by the search. An empty primary
            // selection has already requested its load above.
            if (selection is PrimarySelection && selection.advertisement == null && firstSelection !is PrimarySelection) {
                repository.hardLoadAdvertisement(adId)
            }

            logger.debug("Next planning in frame for id= {} advertisement {}", frameId, selection.advertisement)

            previousAdId = currentAdId
            currentAdId = selection.advertisement?.id
            // Uses the selected advertisement's impression, or else the black-screen default
            // passed in.
            durationImpression = selection.advertisement?.let {
                it.createImpression(time, ResultAdType.common, PlaylistSlotType.autoRange, 0)
            } ?: durationImpression

        }
        return durationImpression
    }

    /**
     * Installs a new list and restarts the cursor and ad history; recording getCurrentTime here
     * keeps nextImpression from refetching the same plan on the next call.
     */
    private fun resetPlaylist(newAdIds: Array<Long>, newEndTime: Long?) {
        logger.debug("Reset Server mediaPlan data for frame {}", frameId)
        adIds = newAdIds
        currentIndex = 0
        currentAdId = null
        previousAdId = null
        updateTimestamp = repository.getCurrentTime()
        endTime = newEndTime
    }

    /**
     * Walks the list circularly from the slot after currentIndex. It stops at a filled selection,
     * on returning to currentIndex, or, with skipRecommendation, once the deadline passes. The
     * returned index is the slot after the last one tried: with 4 ids and currentIndex 2, slot 3
     * is tried and, if it is filled, 0 is returned.
     */
    private fun findNextAdvertisement(partAdIds: Array<Long>, currentIndex: Int,
                                      position: G?, skipRecommendation: Boolean, timeoutTime: Long): Pair<SelectionResult, Int> {
        logger.debug("Last null adv id = {} currentIndex={} for list {}", partAdIds[currentIndex], currentIndex, partAdIds)
        var cIndex = currentIndex + 1
        if (cIndex > partAdIds.lastIndex) {
            cIndex = 0
        }
        // This starting value is the result if the loop never runs, as with a single id, where the
        // start index wraps back to currentIndex.
        var resultAdvertisement = position?.let { FallbackSelection(null) } ?: PrimarySelection(null)
        while (cIndex != currentIndex && resultAdvertisement.advertisement == null &&
                (!skipRecommendation || timeoutTime - System.currentTimeMillis() >= 0)) {
            val loopAdId = partAdIds[cIndex]
            resultAdvertisement = repository.selectResult(loopAdId, position, skipRecommendation)
            logger.debug("Try get not null next advertisement result for  currentIndex={}, ({}) ",
                    cIndex, resultAdvertisement.advertisement)
            // Wraps to -1 so the increment below lands on 0.
            if (cIndex >= partAdIds.lastIndex)
                cIndex = -1

            cIndex++
        }
        logger.debug("Finish Result for try get not null next advertisement result for  currentIndex={}, ({}) ",
                cIndex, resultAdvertisement.advertisement)
        // A search that finds nothing while a position is known ends in a plug advertisement,
        // which may itself be null.
        if (resultAdvertisement.advertisement == null && position != null && resultAdvertisement is FallbackSelection) {
            val nextPlugAdvertisement = nextPlugAdvertisement(position)
            logger.debug("Plug advertisement for position {} {} {} ", position.lat, position.lon, nextPlugAdvertisement)
            return Pair(FallbackSelection(nextPlugAdvertisement), cIndex)
        }

        return Pair(resultAdvertisement, cIndex)
    }

    private fun nextPlugAdvertisement(position: G): Advertisement? {
        val plugAdvertisements = repository.findAdvertisements(position)
        return if (plugAdvertisements.isNotEmpty()) {
            // Advances round-robin and restarts at 0 once the index reaches or passes the last
            // element, including after the list shrinks; with 3 plugs the picks go 0, 1, 2, 0.
            plugIndex = if (plugIndex >= plugAdvertisements.lastIndex) 0 else plugIndex + 1
            plugAdvertisements[plugIndex]
        } else null
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(this::class.java)
    }
}
