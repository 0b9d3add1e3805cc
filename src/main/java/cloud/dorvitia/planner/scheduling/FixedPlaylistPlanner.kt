/*
 * Chooses the playlist whose start–end window contains the requested time, or the repository's
 * fallback, and delegates impression generation to an inner planner built for it. Impressions
 * already queued in the shared data holder are returned first. The inner planner is cached with
 * its playlist id and rebuilt only when the chosen playlist changes. Without any playlist, a
 * black-screen impression is returned.
 */
package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.factory.ImpressionFactory
import cloud.dorvitia.planner.model.FixedPlaylist
import cloud.dorvitia.planner.model.GeoPosition
import cloud.dorvitia.planner.model.Impression
import cloud.dorvitia.planner.model.PlannerPlaylist
import cloud.dorvitia.planner.model.PlaylistSlotType
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class FixedPlaylistPlanner<in G : GeoPosition>(
    private val frameId: Long,
    repository: PlaylistRepository<FixedPlaylist, in G>,
    private val dataHolder : PlannerDataHolder
) : AbstractPlanner<G>(dataHolder) {

    /**
     * Caches the id of the playlist the inner planner was built for.
     */
    private var currentPlanner: Pair<Long, Planner<in G>>? = null

    @Suppress("UNCHECKED_CAST")
    private val repository = repository as PlaylistRepository<FixedPlaylist, G>

    override fun playlist(): PlannerPlaylist? {
        return currentPlanner?.second?.playlist()
    }

    override fun nextImpression(time: Long, position: G?, skipRecommendation: Boolean): Impression {

        // check if needs to remove impressions from previous planner:

        if (dataHolder.imQueue.isNotEmpty()) {
            return dataHolder.imQueue.poll()
        }

        // Bounds are inclusive and list order settles overlaps: with windows 100–200 and 150–300,
        // time 160 picks the first.
        var currentPlaylist = repository.playlists.firstOrNull { it.start <= time && it.end >= time }
        if (currentPlaylist == null) {
            currentPlaylist = repository.fallbackPlaylist
        }

        if (currentPlaylist != null) {

            // A null cache differs from any id, so the first call builds a planner; an unchanged
            // id keeps the existing one.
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
            logger.debug("No available planners. Return black screen.")
            return ImpressionFactory.createBlackScreenImpression(time, PlaylistSlotType.random, -1)
        }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(this::class.java)!!
    }
}
