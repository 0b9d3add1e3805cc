/*
 * Recommended advertisement slot with timing values, an advertisement id, an OTS count and
 * optional metrics.
 */
package cloud.dorvitia.library.api.data

data class NextRecommendation(
    val availableDuration: Long,
    val frame: Long,
    val startTime: Long,
    val advertisementId: Long,
    val ots: Long,
    val mediametria: MediaMetria?
)
