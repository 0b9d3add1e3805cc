/*
 * Reports progress of one advertisement download: percent done, file size and file name.
 */
package cloud.dorvitia.library.api.data

data class DownloadStatus(
    val advertisementId: Long,
    val downloadPercent: Int,
    val fileSize: Long,
    val fileName: String
)
