package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.model.GeoPosition

/**
 * A planner whose playlist position can be reset.
 */
interface ResettablePlanner<in G : GeoPosition> : Planner<G> {

    /**
     * Resets the current position of the playlist.
     */
    fun reset()
}
