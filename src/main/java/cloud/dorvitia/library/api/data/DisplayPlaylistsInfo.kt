/*
 * Bundles a lastUpdated Long with the list of ImpressionPlaylist entries.
 */
package cloud.dorvitia.library.api.data

data class DisplayPlaylistsInfo(
    val lastUpdated: Long,
    val playlists: List<ImpressionPlaylist>
)
