/*
 * Declares the display device's HTTP calls for Retrofit. Every path is under api/v1.5/displays.
 * Each method returns an RxJava Observable of a Retrofit Response, so callers read the status code
 * and error body themselves. The Observable fails only on transport or conversion errors, not on
 * non-2xx statuses. Two endpoints yield DisplayAccessDetailData: the token call with an
 * AuthPinBody and the auth call with DisplayCredentials. The rest report device data or fetch
 * content.
 */
package cloud.dorvitia.library.api

import cloud.dorvitia.api.server.v1_2.data.AuthPinBody
import cloud.dorvitia.api.server.v1_2.data.AuthPinResponse
import cloud.dorvitia.api.server.v1_2.data.DisplayAccessDetailData
import cloud.dorvitia.api.server.v1_2.data.DisplayConfig
import cloud.dorvitia.api.server.v1_2.data.Position
import cloud.dorvitia.api.server.v1_2.data.ReferenceData
import cloud.dorvitia.library.api.data.AdvertisementsIdForLoad
import cloud.dorvitia.library.api.data.AdvertisementsNew
import cloud.dorvitia.library.api.data.CampaignsLimitResponse
import cloud.dorvitia.library.api.data.CheckAdvertisementsData
import cloud.dorvitia.library.api.data.DisplayCredentials
import cloud.dorvitia.library.api.data.DisplayPlaylistsInfo
import cloud.dorvitia.library.api.data.DownloadStatusSendResult
import cloud.dorvitia.library.api.data.ImpressionScheduleList
import cloud.dorvitia.library.api.data.ImpressionsReport
import cloud.dorvitia.library.api.data.LastSyncAck
import cloud.dorvitia.library.api.data.MediaPlanResponse
import cloud.dorvitia.library.api.data.NextRecommendation
import cloud.dorvitia.library.api.data.RecommendationAdvList
import cloud.dorvitia.library.api.data.RecommendationShowError
import cloud.dorvitia.library.api.data.RecommendationShowSuccess
import cloud.dorvitia.library.api.data.ReserveCotBBDO

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface DisplayAPI {

    /**
     * Paths have no leading slash, so Retrofit resolves them against the base URL's path instead
     * of the host root.
     */
    @GET("api/v1.5/displays/pin")
    fun getPin(): Observable<Response<AuthPinResponse>>

    @POST("api/v1.5/displays/token")
    fun getToken(@Body authPinBody: AuthPinBody): Observable<Response<DisplayAccessDetailData>>

    @POST("api/v1.5/displays/auth")
    fun displayAuthWithDetailData(@Body displayCredentials: DisplayCredentials): Observable<Response<DisplayAccessDetailData>>

    /**
     * Endpoints typed as ResponseBody skip body conversion. Whoever reads the body must close it
     * so the OkHttp connection is released.
     */
    @GET("api/v1.5/displays/ping")
    fun ping(): Observable<Response<ResponseBody>>

    @POST("api/v1.5/displays/impressions")
    fun postImpressions(@Body impressionsReport: ImpressionsReport): Observable<Response<ResponseBody>>

    /**
     * When the argument is omitted, Kotlin supplies -1 before Retrofit builds the request, so the
     * query still goes out as lastUpdated=-1.
     */
    @GET("api/v1.5/displays/config")
    fun getConfiguration(@Query("lastUpdated") lastUpdated: Long = -1): Observable<Response<DisplayConfig>>

    @GET("api/v1.5/displays/playlists")
    fun getPlaylists(@Query("lastUpdated") lastUpdated: Long = -1): Observable<Response<DisplayPlaylistsInfo>>

    @GET("api/v1.5/displays/schedule")
    fun getSchedules(@Query("lastUpdated") lastUpdated: Long = -1): Observable<Response<ImpressionScheduleList>>

    /**
     * The Kotlin parameter is named checksum, but the query key sent is checkSum, with a capital
     * S.
     */
    @GET("api/v1.5/displays/advertisements/check")
    fun checkAdvertisements(@Query("checkSum") checksum: String): Observable<Response<CheckAdvertisementsData>>

    @POST("api/v1.5/displays/advertisements/load")
    fun loadAdvertisements(@Body advertisementIdList: AdvertisementsIdForLoad): Observable<Response<AdvertisementsNew>>

    /**
     * Takes the same body and returns the same type as loadAdvertisements; only the path differs.
     */
    @POST("api/v1.5/displays/advertisements/load/all")
    fun loadAllAdvertisements(@Body advertisementIdList: AdvertisementsIdForLoad): Observable<Response<AdvertisementsNew>>

    @POST("api/v1.5/displays/recommendation-system/show")
    fun getRecommendationSystemAdv(@Body nextRecommendation: NextRecommendation): Observable<Response<RecommendationAdvList>>

    @POST("api/v1.5/displays/recommendation-system/unshow")
    fun recommendationAdvertisementsShowError(@Body recommendationShowError: RecommendationShowError): Observable<Response<ResponseBody>>

    @POST("api/v1.5/displays/recommendation-system/counts")
    fun recommendationAdvertisementsShowSuccess(@Body recommendationShowSuccess: RecommendationShowSuccess): Observable<Response<ResponseBody>>

    @GET("api/v1.5/displays/impressions/limits")
    fun getCampaignsLimit(@Query("lastUpdated") lastUpdated: Long = -1): Observable<Response<CampaignsLimitResponse>>

    @POST("api/v1.5/displays/device-info")
    fun sendReferenceData(@Body referenceData: ReferenceData): Observable<Response<ResponseBody>>

    @Multipart
    @POST("api/v1.5/displays/screenshot")
    fun sendScreenshot(@Part file: MultipartBody.Part): Observable<Response<ResponseBody>>

    @POST("api/v1.5/displays/content/download-status")
    fun sendDownloadStatusData(@Body data: DownloadStatusSendResult): Observable<Response<ResponseBody>>

    @POST("api/v1.5/displays/content/sync-ack")
    fun sendLastSyncAck(@Body data: LastSyncAck): Observable<Response<ResponseBody>>

    @POST("api/v1.5/displays/position")
    fun sendLastPosition(@Body data: Position): Observable<Response<ResponseBody>>

    /**
     * For example, frameId 42 with genTimeStamp 1000 requests
     * api/v1.5/displays/42/mediaplan?genTimeStamp=1000. A Long renders as plain digits, so
     * encoded=true does not change the path.
     */
    @GET("api/v1.5/displays/{frameId}/mediaplan")
    fun getMediaPlanData(
        @Path(value = "frameId", encoded = true) frameId: Long,
        @Query("genTimeStamp") genTimeStamp: Long
    ): Observable<Response<MediaPlanResponse>>

    /**
     * Unlike the other lastUpdated queries, this one has no default, so every caller must pass a
     * value.
     */
    @GET("api/v1.5/displays/recommendation-system/cot/reserv-playlists")
    fun getBBDOReservePlaylist(@Query("lastUpdated") lastUpdated: Long): Observable<Response<ReserveCotBBDO>>
}
