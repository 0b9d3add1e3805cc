package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.model.GeoPosition

/**
 * PlaylistRepository to be implemented by your business model
 */
interface PlaylistRepository<out T, in G : GeoPosition> : CampaignRepository<G> {

    /**
     * list of available playlists
     */
    val playlists: List<T>

    /**
     * the default fallback playlist, if it exists.
     * Used when no playlist matches.
     */
    val fallbackPlaylist: T?
}
