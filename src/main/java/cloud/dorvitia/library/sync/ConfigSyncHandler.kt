/*
 * Handles the server's display-config response. On HTTP 200 the config is saved; if its ownerId
 * differs from the stored applications info, that info is rebuilt with the new owner, state is
 * reset and services are told to restart. Every 200 also schedules a player restart from the
 * config. Whatever the code, the step emits a triple of the response body, the local frames
 * converted to Frame objects, and the HTTP code.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.api.controller.v1.data.ApplicationsInfo
import cloud.dorvitia.api.server.v1_2.data.DisplayConfig
import cloud.dorvitia.api.server.v1_2.data.Frame
import cloud.dorvitia.commonapi.RestartPlayerByTime
import cloud.dorvitia.commonapi.RestartServices
import cloud.dorvitia.library.utils.TimeOfDayConverter
import io.reactivex.Observable
import io.reactivex.functions.Function
import retrofit2.Response

internal class ConfigSyncHandler(private val displayManager: DisplayManager) :
    Function<Response<DisplayConfig>, Observable<Triple<DisplayConfig?, List<Frame>, Int>>> {

    override fun apply(configOfServer: Response<DisplayConfig>): Observable<Triple<DisplayConfig?, List<Frame>, Int>> {
        displayManager.logger.debug("configOfServer result code {}", configOfServer.code())
        when (configOfServer.code()) {
            200 -> {
                val configBody = configOfServer.body()!!
                displayManager.logger.debug("configOfServer result body {}", configBody)
                when {
                    // With the same owner, only the config is saved. When no applications info is
                    // stored, this branch matches only if ownerId is null.
                    configBody.ownerId == displayManager.getApplicationsInfo()?.ownerId ->
                        displayManager.dataSyncManager.saveDisplayConfig(configBody)
                    // The owner has changed: display, playerToken and region are kept, and only
                    // ownerId is replaced. With no applications info at all, neither branch runs
                    // and no config is saved.
                    displayManager.getApplicationsInfo() != null -> {
                        val newApplicationsInfo =
                                ApplicationsInfo(
                                    displayManager.getApplicationsInfo()!!.display,
                                    displayManager.getApplicationsInfo()!!.playerToken,
                                    displayManager.getApplicationsInfo()!!.region,
                                    configBody.ownerId
                                )
                        // State is reset and the old info file is cleared before the new info is
                        // set and the config saved. RestartServices is sent only after both are
                        // done.
                        displayManager.resetState()
                        displayManager.clearAppInfoFile()
                        displayManager.setApplicationsInfo(newApplicationsInfo)
                        displayManager.dataSyncManager.saveDisplayConfig(configBody)
                        displayManager.sendEvent(RestartServices)
                    }
                }
                // Sent on every 200, including when neither branch above ran. restartTime is
                // converted by TimeOfDayConverter.toNextEpochMillis.
                displayManager.sendEvent(RestartPlayerByTime(configBody.restart, TimeOfDayConverter.toNextEpochMillis(configBody.restartTime)))
            }
        }
        // Retrofit's body() is null for non-2xx responses, which is why the first element is
        // nullable. Callers can read the third element to tell the cases apart.
        return Observable.just(
            Triple(
                configOfServer.body(),
                displayManager.frames.map {
                    // Each frame keeps only its id and geometry. Plan fields are empty or null,
                    // and province is an empty string.
                    Frame(
                        id = it.frameId,
                        x = it.x,
                        y = it.y,
                        z = it.z,
                        w = it.width,
                        h = it.height,
                        mediaPlan = listOf(),
                        mediaPlanId = null,
                        prevFrameId = null,
                        nextFrameId = null,
                        province = "",
                        direction = null
                    )
                },
                configOfServer.code()
            )
        )
    }
}
