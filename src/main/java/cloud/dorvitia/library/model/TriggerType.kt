/*
 * Four trigger modes; Gson reads and writes each one under its lowercase hyphenated name.
 */
package cloud.dorvitia.library.model

import com.google.gson.annotations.SerializedName

enum class TriggerType {
    @SerializedName("interrupt")INTERRUPT,
    @SerializedName("queue-or-interrupt")QUEUE_OR_INTERRUPT,
    @SerializedName("queue-or-discard")QUEUE_OR_DISCARD,
    @SerializedName("queue")QUEUE
}
