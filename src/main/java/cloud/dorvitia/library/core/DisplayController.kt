/*
 * Declares the contract of the display-side controller. It covers configuration and frames,
 * advertisement lookup, schedules and playlists, impressions, media downloads, server region and
 * the PIN-based access flow. Network-facing calls return RxJava Observables, mostly wrapping
 * Retrofit Responses, so their results reach subscribers asynchronously. Lookups such as
 * getDisplayConfig or findAdvertisement return directly. Several parameters carry default values
 * that every implementation inherits.
 */
package cloud.dorvitia.library.core

import cloud.dorvitia.api.controller.v1.data.ApplicationsInfo
import cloud.dorvitia.api.controller.v1.data.ServerRegion
import cloud.dorvitia.api.server.v1_2.data.AuthPinBody
import cloud.dorvitia.api.server.v1_2.data.AuthPinResponse
import cloud.dorvitia.api.server.v1_2.data.DisplayAccessDetailData
import cloud.dorvitia.api.server.v1_2.data.DisplayConfig
import cloud.dorvitia.api.server.v1_2.data.DisplaySize
import cloud.dorvitia.api.server.v1_2.data.Frame
import cloud.dorvitia.api.server.v1_2.data.Position
import cloud.dorvitia.api.server.v1_2.data.ReferenceData
import cloud.dorvitia.api.server.v1_2.data.ServerCustomVariables
import cloud.dorvitia.api.server.v1_2.data.Tag
import cloud.dorvitia.commonapi.DownloadFile
import cloud.dorvitia.library.api.data.DisplayPlaylistsInfo
import cloud.dorvitia.library.api.data.ImpressionScheduleList
import cloud.dorvitia.library.api.data.KeyValueData
import cloud.dorvitia.library.api.data.LastSyncAck
import cloud.dorvitia.library.api.data.RecommendationAdvList
import cloud.dorvitia.library.api.data.RecommendationShowError
import cloud.dorvitia.library.api.data.TriggerAppFrameData
import cloud.dorvitia.library.model.FrameAdvertisementModel
import cloud.dorvitia.library.model.FrameModel
import cloud.dorvitia.library.model.ImpressionModel
import cloud.dorvitia.library.model.ReserveCotBBDOModel
import cloud.dorvitia.planner.model.PlannerPlaylist
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.File

interface DisplayController {

    fun closeGeoSettings()

    fun openGeoSettings()

    fun deleteUploadedImpressions()

    fun clearAppInfoFile()

    /**
     * Kotlin forbids overriding functions from declaring default values, so defaults such as all =
     * false apply to every implementation and can change only here.
     */
    fun removeDownloadingMediaInQueue(media: String, all: Boolean = false)

    fun getToken(): String

    fun getServerRegion(): ServerRegion?

    fun getAdvertisementUpdateTime(): String

    fun registerMedia(media: String, filePath: String, valid: Boolean, contentLength: Long)

    /**
     * The Triple holds a nullable config, the frame list and an Int, and callers receive it only
     * by subscribing.
     */
    fun loadDisplayConfigAndFrames(): Observable<Triple<DisplayConfig?, List<Frame>, Int>>

    /**
     * Abstract property: each implementation supplies its getter, so the list may be recomputed on
     * each access rather than stored.
     */
    val frames: List<FrameModel>

    fun getTriggerFrames(): List<TriggerAppFrameData>

    fun setServerRegion(serverRegion: ServerRegion)

    /**
     * The inner FrameAdvertisementModel is nullable, so a lookup can miss an advertisement yet
     * still return both Long values; callers must check it.
     */
    fun findFrameAdvertisement(taskId: Long, deadline: Long, position: Position?, frameId: Long, isCot: Boolean): Pair<Long, Pair<Long, FrameAdvertisementModel?>>

    /**
     * Here the whole result is nullable, unlike findFrameAdvertisement, so a miss yields null
     * rather than a pair with a null model.
     */
    fun findAdvertisement(advertisementId: Long, frameId: Long, isTrigger: Boolean, callbackUrl: String?): Pair<Long, FrameAdvertisementModel>?

    fun getCustomVariables(advertisementId: Long, frameId: Long): List<ServerCustomVariables>?

    fun getTags(campaignId: Long): List<Tag>

    fun getDisplayConfig(): DisplayConfig

    fun getAdvertisementsCount(): Long

    fun setReferenceData(referenceData: ReferenceData)

    fun getFilesKeepAliveMillis(): Long

    fun uploadImpressions()

    fun startMediaDownloads()

    fun resetState()

    fun getApplicationsInfo(): ApplicationsInfo?

    fun setApplicationsInfo(applicationsInfo: ApplicationsInfo)

    fun pingServer()

    fun clearAllData()

    fun checkLibraryUpdate()

    fun resumePlayback()

    fun loadReserveCotPlaylist()

    /**
     * Accepts null, so implementations must handle having no screenshot file.
     */
    fun sendScreenshot(screenshot: File?)

    fun loadAdvertisementsOfServer(forceRefresh: Boolean = false)

    fun hardLoadAdvertisements(advertisementId: Long, fileNotFound: Boolean = false)

    /**
     * Wrapping the body in a Retrofit Response delivers a non-2xx reply as a value with its status
     * code, while transport failures arrive through onError.
     */
    fun loadSchedule(restartPlanners: Boolean = false, fullSync: Boolean = false): Observable<Response<ImpressionScheduleList>>

    /**
     * All three flags default to false, so a bare call neither resumes playback nor syncs in full.
     */
    fun loadPlaylist(restartPlanners: Boolean = false, fullSync: Boolean = false, resumeOnFailure: Boolean = false): Observable<Response<DisplayPlaylistsInfo>>

    fun sendPlaylistUpdate(frameId: Long, advertisementId: Long, counts: List<String>, reqId: String, recommendationType: String)

    /**
     * Each pair in the list may carry a null model and the RecommendationAdvList is nullable too,
     * so both levels need null checks; ots is optional.
     */
    fun getRecommendations(frameId: Long, duration: Long, startTime: Long, advertisementId: Long, ots: Long?, programmaticPlug: Boolean): Observable<Pair<List<Pair<Long, FrameAdvertisementModel?>>, RecommendationAdvList?>>

    /**
     * ResponseBody is the raw, unparsed reply, which the caller must read or close.
     */
    fun sendPosition(position: Position): Observable<Response<ResponseBody>>

    /**
     * fromStoredState defaults to false, so the given ack is sent as it is.
     */
    fun buildLastSyncAck(lastSyncAck: LastSyncAck, fromStoredState: Boolean = false)

    /**
     * downloadPercent is an Int from 0 to 100, while fileSize, in bytes, is a Long.
     */
    fun downloadFile(fileName: String, fileSize: Long, event: DownloadFile, downloadPercent: Int)

    fun sendDownloadStatuses()

    fun getPlannerPlaylist(frameId: Long): PlannerPlaylist?

    fun reserveCot(frameId: Long, created: Long): ReserveCotBBDOModel?

    fun saveImpression(impression: ImpressionModel, campaignId: Long)

    fun loadCampaignsLimit(ignoreCache: Boolean = false)

    fun getDisplaySize(frameId: Long): DisplaySize

    /**
     * This call and submitAuthPin both resolve to DisplayAccessDetailData, the first from a pin
     * string and the second from an AuthPinBody.
     */
    fun requestDisplayAccess(pin: String): Observable<Response<DisplayAccessDetailData>>

    fun requestAuthPin(): Observable<Response<AuthPinResponse>>

    fun submitAuthPin(authPinBody: AuthPinBody): Observable<Response<DisplayAccessDetailData>>

    fun saveKeyValues(keyValues: List<KeyValueData>, uuid: String)

    fun reportRecommendationError(recommendationShowError: RecommendationShowError)
}
