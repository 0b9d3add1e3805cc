package cloud.dorvitia.library.model

/**
 * Carries a media id, source url, destination path and FTP options together.
 */
data class MediaSyncInfo(val id: String, val url: String, val destinationPath: String, val ftpOptions: FtpOptions) {
}
