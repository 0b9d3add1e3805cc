/*
 * Holds FTP connection settings; user and password stay non-null Strings even when useAuth is
 * false.
 */
package cloud.dorvitia.library.ftp

data class FtpConfig(
    val host: String,
    val port: Int,
    val currentDirectory: String,
    val useAuth: Boolean,
    val password: String,
    val user: String
)
