/*
 * Provides a Long-summing helper and builds Impression records from an advertisement plus
 * placement details; the top-level createImpression only forwards to the extension.
 */
package cloud.dorvitia.planner.model

fun <T> Iterable<T>.sumByLong(selector: (T) -> Long): Long {
    var sum = 0L
    for (element in this) {
        sum += selector(element)
    }
    return sum
}

/**
 * Both functions would compile to the same JVM signature, so this one gets a separate JVM name.
 */
@JvmName("createImpressionOf")
fun createImpression(advertisement: Advertisement, time: Long, adType: ResultAdType, slotType: PlaylistSlotType, queuePosition: Int, slotIsEnded: Boolean): Impression =
        advertisement.createImpression(time, adType, slotType, queuePosition, slotIsEnded)

fun Advertisement.createImpression(
        time: Long,
        type: ResultAdType,
        slotType: PlaylistSlotType,
        slotIndex: Int,
        slotIsEnded: Boolean = true): Impression {
    // Programmatic ads placed in an autoRange slot are reported as programmatic, overriding the
    // requested type.
    val resultType = if (this.type == "programmatic" && slotType == PlaylistSlotType.autoRange)
        ResultAdType.programmatic
    else
        type
    return Impression(
            this.id,
            this.campaign,
            this.duration,
            time,
            resultType,
            slotType,
            slotIndex,
            this.programmaticProvider,
            slotIsEnded
    )
}
