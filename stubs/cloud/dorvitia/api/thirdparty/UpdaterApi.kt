// Replaces the outside updater API of the server-API module (cloud.dorvitia.api.thirdparty.UpdaterApi).
package cloud.dorvitia.api.thirdparty

import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET

interface UpdaterApi {

    /** Relative to the updater base URL. */
    @GET("applications/versions")
    fun checkApplicationsVersions(): Observable<Response<ApplicationsVersions>>
}

/** Library builds keyed by the host's common-API version. */
data class ApplicationsVersions(val libraryNew: Map<String, LibraryBuild>)

/** A library version and the download URLs of its Android and Java builds. */
data class LibraryBuild(val version: String, val android: String, val java: String)
