/*
 * Immutable data class bundling display, frame, campaign and advertisement details, where display
 * and frame each carry a resolution and tag criteria. As a data class, it gets equals, hashCode,
 * copy and componentN from all its constructor properties.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.api.server.v1_2.data.DisplayPlacementType
import cloud.dorvitia.api.server.v1_2.data.DisplaySize
import cloud.dorvitia.api.server.v1_2.data.DisplayType
import cloud.dorvitia.api.server.v1_2.data.Position
import cloud.dorvitia.api.server.v1_2.data.Tag
import cloud.dorvitia.library.api.data.Customer

/**
 * Only displayName, displayAddress, displayLatLong, displayPlacementType, gid, impId, pageId and
 * customer accept null. Every other property must be given a non-null value.
 */
data class HtmlInject(
    val displayName: String?,
    val displayAddress: String?,
    val displayId: Long,
    val displayLatLong: Position?,
    val displayResolution: DisplaySize,
    val displayPlacementType: DisplayPlacementType?,
    val displayInstallationType: DisplayType,
    val displayCriteria: List<Tag>,
    val frameId: Long,
    val frameResolution: DisplaySize,
    val frameCriteria: List<Tag>,
    val campaignId: Long,
    val advertisementId: Long,
    val duration: Long,
    val categories: List<Tag>,
    val variables: Map<String, Any>,
    val gid: String?,
    val impId: String?,
    val pageId: String?,
    val frameName: String,
    val advertisementName: String,
    val campaignName: String,
    val customer: Customer?,
    val showingAdvertisementEndTime: Long
)
