/*
 * Gson-mapped schedule with an optional default playlist, one-off items, repeating entries and
 * frame ids.
 */
package cloud.dorvitia.library.api.data

import com.google.gson.annotations.SerializedName

/**
 * Gson reads the JSON keys "repeat" and "frames" into repeatType and framesId, while
 * defaultPlaylist, items and list are nullable.
 */
data class ImpressionSchedule(
        val id: Long,
        val name: String,
        val lastUpdated: Long,

        // Default
        val defaultPlaylist: Long?,

        // schedule item
        @SerializedName("repeat")
        val repeatType: String,
        val items: List<PlaylistScheduleNoRepeat>?,

        // repeat item
        @SerializedName("frames")
        val framesId: List<Long>,
        val list:  List<PlaylistSchedule>?
) {
}
