/*
 * Groups a list of DownloadStatus entries with a single checksum string.
 */
package cloud.dorvitia.library.api.data

data class DownloadStatusSendResult(
    val checksum: String,
    val statuses: List<DownloadStatus>
)
