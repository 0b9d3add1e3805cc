/*
 * One logged event with its frame, Position, time and duration; the remaining fields are nullable
 * extras.
 */
package cloud.dorvitia.library.api.data

import cloud.dorvitia.api.server.v1_2.data.Position
import com.google.gson.annotations.SerializedName

data class GeoEvent(
    @SerializedName("frame")
    val frameId: Long,
    val time: Long,
    val position: Position,
    val duration: Long,
    val additional: Additional?,
    val mediametria: MediaMetria?,
    val gid: String?,
    val variables: List<KeyValueData>?
)
