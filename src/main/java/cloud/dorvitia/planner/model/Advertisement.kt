/*
 * Immutable ad record; Campaign merges the time settings of all its ads.
 */
package cloud.dorvitia.planner.model

data class Advertisement(
    val id: Long,
    val campaign: Long,
    val duration: Long,
    val campaignWeight: Int,
    val type: String,
    val programmaticProvider: String?,
    val timeSettings: List<TimeSetting> = listOf(),
)
