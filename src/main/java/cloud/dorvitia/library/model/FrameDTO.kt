/*
 * Immutable frame payload holding id, url, media, optional server variables and sync information.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.api.server.v1_2.data.ServerCustomVariables

data class FrameDTO(
        val id: Long,
        val url: String?,
        val media: String?,
        val variables: List<ServerCustomVariables>?,
        val additionalInfo: FrameAdditionalInfo?
)
