/*
 * Campaign limits with their update time; list is empty when the constructor call omits it.
 */
package cloud.dorvitia.library.api.data

data class CampaignsLimitResponse(
    val lastUpdated: Long,
    val list: List<CampaignLimit> = emptyList()
)
