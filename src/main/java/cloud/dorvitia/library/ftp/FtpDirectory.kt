/*
 * Adds an FTPClient extension that changes directory, retrying with a trailing slash, and throws
 * IllegalArgumentException when no attempt succeeds.
 */
package cloud.dorvitia.library.ftp

import org.apache.commons.net.ftp.FTPClient

fun FTPClient.changeDirectory(path: String) {
    val success = if (path.endsWith("/")) this.changeWorkingDirectory(path) else this.changeWorkingDirectory(path) || this.changeWorkingDirectory("$path/")
    if (!success) throw IllegalArgumentException("Could not change working directory to $path")
}
