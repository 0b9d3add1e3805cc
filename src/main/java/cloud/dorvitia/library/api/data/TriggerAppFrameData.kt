/*
 * Pairs a frame id with the list of advertisements it holds.
 */
package cloud.dorvitia.library.api.data

data class TriggerAppFrameData(
    val frameId: Long,
    val items: List<TriggerAppAdvertisement>
)
