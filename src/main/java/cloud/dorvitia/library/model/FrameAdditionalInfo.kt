/*
 * Holds the media sync entries attached to a frame.
 */
package cloud.dorvitia.library.model

data class FrameAdditionalInfo(val syncInfo: List<MediaSyncInfo>)
