/*
 * Selects a playlist by weekday and time of day rather than by absolute time, or takes the
 * repository's fallback, and delegates impression generation to an inner planner built for it.
 * Impressions already waiting in the shared data holder's queue are served before any lookup. The
 * inner planner is cached with its playlist id and replaced only when the selected playlist
 * changes. If nothing matches and no fallback exists, a black-screen impression is returned.
 */
package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.factory.DayTimeCalculator
import cloud.dorvitia.planner.factory.ImpressionFactory
import cloud.dorvitia.planner.model.GeoPosition
import cloud.dorvitia.planner.model.Impression
import cloud.dorvitia.planner.model.PlannerPlaylist
import cloud.dorvitia.planner.model.PlaylistSlotType
import cloud.dorvitia.planner.model.RepeatablePlaylist
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RepeatablePlaylistPlanner<in G : GeoPosition>(
    private val frameId: Long,
    repository: PlaylistRepository<RepeatablePlaylist, in G>,
    private val dataHolder : PlannerDataHolder
) : AbstractPlanner<G>(dataHolder) {

    private var currentPlanner: Pair<Long, Planner<in G>>? = null

    @Suppress("UNCHECKED_CAST")
    private val repository = repository as PlaylistRepository<RepeatablePlaylist, G>

    override fun playlist(): PlannerPlaylist? {
        return currentPlanner?.second?.playlist()
    }

    override fun nextImpression(time: Long, position: G?, skipRecommendation: Boolean): Impression {

        // check if needs to remove impressions from previous planner:

        if (dataHolder.imQueue.isNotEmpty()) {
            return dataHolder.imQueue.poll()
        }

        // Only the weekday and the second within the day are used, so the same windows repeat
        // every week.
        val (weekday, secondsOfDay) = DayTimeCalculator.getWeekdayAndSecondsOfDay(time)

        val fallbackPlaylist = repository.fallbackPlaylist

        // Day 0 matches every weekday, and start and end are inclusive seconds of the day, so a
        // day-0 playlist with 3600–7200 matches any day at second 5000.
        var currentPlaylist = repository.playlists.firstOrNull {
            (it.day == 0 || it.day == weekday) &&
                    it.start <= secondsOfDay && it.end >= secondsOfDay
        }
        if (currentPlaylist == null) {
            currentPlaylist = fallbackPlaylist
        }

        if (currentPlaylist != null) {

            if (currentPlanner?.first != currentPlaylist.id) {

                // create planner:

                currentPlanner = if (currentPlaylist.slots.all { it.playlistSlotType == PlaylistSlotType.autoRange }) {
                    val planner = ServerPlanner(repository, frameId)
                    logger.debug("Creating runtime ServerMediaPlanner")
                    Pair(currentPlaylist.id, planner)
                }
                else {
                    logger.debug("Creating runtime fixed planner")
                    Pair(currentPlaylist.id, SlotPlanner(repository, currentPlaylist.slots, dataHolder))
                }
            }

            logger.debug("Current planner is: {}", currentPlanner!!.second.javaClass.simpleName)

            return currentPlanner!!.second.nextImpression(time, position, skipRecommendation)
        } else {
            logger.warn("No available planners. Return black screen.")
            return ImpressionFactory.createBlackScreenImpression(time, PlaylistSlotType.random, -1)
        }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(this::class.java)!!
    }
}
