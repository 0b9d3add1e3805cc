package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.model.GeoPosition
import cloud.dorvitia.planner.model.Impression
import cloud.dorvitia.planner.model.PlannerPlaylist

/**
 * Contravariant in G, so a planner for a general position type also serves subtypes.
 */
interface Planner<in G : GeoPosition> {

    fun nextImpression(time: Long, position: G?, skipRecommendation: Boolean): Impression

    /**
     * Returns the current [PlannerPlaylist].
     *
     * @return The playlist, or null if it is unknown.
     */
    fun playlist(): PlannerPlaylist? = null
}
