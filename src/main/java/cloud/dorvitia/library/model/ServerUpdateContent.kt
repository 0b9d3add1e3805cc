/*
 * Carries one content update as an immutable value. Only the API version is required. Every other
 * part, from the advertisement checksum to the display config, is nullable, so each one must be
 * null-checked before use.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.api.server.v1_2.data.DisplayConfig
import cloud.dorvitia.library.api.data.AdvertisementsNew
import cloud.dorvitia.library.api.data.CampaignsLimitResponse
import cloud.dorvitia.library.api.data.DisplayPlaylistsInfo
import cloud.dorvitia.library.api.data.ImpressionScheduleList
import cloud.dorvitia.library.api.data.MediaPlanResponse

/**
 * Media plans arrive as a map from Long keys to MediaPlanResponse, and a null map is kept distinct
 * from an empty one.
 */
data class ServerUpdateContent(val apiVersion: String, val advertisementsCheckSum: String?,
                               val playlist: DisplayPlaylistsInfo?, val schedules: ImpressionScheduleList?,
                               val advertisements: AdvertisementsNew?,
                               val mediaPlans: Map<Long, MediaPlanResponse>?, val campaignLimits: CampaignsLimitResponse?,
                               val displayConfig: DisplayConfig?)
