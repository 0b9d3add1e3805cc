// Replaces the outside server-API module's controller DTOs (cloud.dorvitia.api.controller.v1.data).
package cloud.dorvitia.api.controller.v1.data

import java.net.URL

/** The pairing result the host saves; the library keeps it as a Gson JSON file. */
data class ApplicationsInfo(
    val display: Long?,
    val playerToken: String?,
    val region: ServerRegion?,
    val ownerId: Long?
)

/**
 * A server region: its name and the base URLs of its backend and its updater. Both URLs are
 * Retrofit base URLs, so they end with `/`.
 */
data class ServerRegion(val name: String, val backend: String, val updates: String) {
    fun urlBackend(): URL = URL(backend)

    fun urlUpdatesNew(): URL = URL(updates)
}
