/*
 * Groups a media value, its type and the advertisement and frame ids.
 */
package cloud.dorvitia.library.model

data class DownloadingAdvertisementFrameData(
        val media: String,
        val type: String,
        val advertisementId: Long,
        val frameId: Long
)
