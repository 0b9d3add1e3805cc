/*
 * Describes one advertisement. Its time and geo settings, title and programmatic fields are
 * nullable. Frames, media, type and showOptions are required, and url defaults to null.
 */
package cloud.dorvitia.library.api.data

import cloud.dorvitia.library.model.FrameDTO

import java.net.URI

data class Advertisement(
    val id: Long,
    val title: String?,
    val timeSettings: List<TimeSettings>?,
    val geoSettings: List<GeoSettings>?,
    val frames: List<FrameDTO>,
    val media: URI,
    val type: String,
    val active: Boolean,
    val duration: Int,
    val weight: Int,
    val lastChanged: Long,
    val url: String? = null,
    val showOptions: List<String>,
    val programmaticProvider: String?,
    val programmaticPlug: Boolean?
)
