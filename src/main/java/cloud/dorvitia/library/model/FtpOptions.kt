/*
 * Immutable value holding the folder-sync flag, the recursion flag and a SyncType mode.
 */
package cloud.dorvitia.library.model

data class FtpOptions (
    val syncFolder: Boolean,
    val syncRecursive: Boolean,
    val syncMode: SyncType
)
