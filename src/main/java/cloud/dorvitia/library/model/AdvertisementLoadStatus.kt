/*
 * Immutable record of an advertisement's per-frame download state and file details.
 */
package cloud.dorvitia.library.model

data class AdvertisementLoadStatus(val advertisementId: Long, val frameId: Long, val isLoaded: Boolean, val url: String?, val filePath: String?, val contentLength: Long)
