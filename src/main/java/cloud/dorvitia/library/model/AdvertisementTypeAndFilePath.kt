/*
 * Pairs an advertisement type with an optional file path, null by default.
 */
package cloud.dorvitia.library.model

data class AdvertisementTypeAndFilePath(val type: String, val filePath: String? = null)
