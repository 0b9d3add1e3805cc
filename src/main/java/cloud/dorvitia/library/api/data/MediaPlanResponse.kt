/*
 * Pairs a generation timestamp with a media plan's parts, which may be null.
 */
package cloud.dorvitia.library.api.data

data class MediaPlanResponse(
    var genTimeStamp: Long,
    var parts: List<MediaPlanPart>?
)
