/*
 * Describes one part of a media plan, with a duration, an array of entries and two timestamps.
 */
package cloud.dorvitia.library.api.data

data class MediaPlanPart(
    val duration: Long,
    val entries: Array<Long>,
    val genTimeStamp: Long,
    val startTimeStamp: Long
){
    /**
     * A data class's generated equals compares arrays by reference, so this override compares
     * entries element by element.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MediaPlanPart

        if (duration != other.duration) return false
        if (!entries.contentEquals(other.entries)) return false
        if (genTimeStamp != other.genTimeStamp) return false
        if (startTimeStamp != other.startTimeStamp) return false

        return true
    }

    override fun hashCode(): Int {
        var result = duration.hashCode()
        // Uses contentHashCode so that equal parts also produce equal hash codes.
        result = 31 * result + entries.contentHashCode()
        result = 31 * result + genTimeStamp.hashCode()
        result = 31 * result + startTimeStamp.hashCode()
        return result
    }
}
