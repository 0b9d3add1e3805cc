// Replaces the outside host/library contract module (cloud.dorvitia.commonapi): host and library interfaces.
package cloud.dorvitia.commonapi

import cloud.dorvitia.api.controller.v1.data.ApplicationsInfo
import cloud.dorvitia.api.controller.v1.data.ServerRegion
import cloud.dorvitia.api.server.v1_2.data.AuthPinBody
import cloud.dorvitia.api.server.v1_2.data.AuthPinResponse
import cloud.dorvitia.api.server.v1_2.data.DisplayAccessDetailData
import cloud.dorvitia.api.server.v1_2.data.DisplayConfig
import cloud.dorvitia.api.server.v1_2.data.Frame
import cloud.dorvitia.api.server.v1_2.data.ProxyData
import cloud.dorvitia.api.server.v1_2.data.ReferenceData
import cloud.dorvitia.commonapi.constants.DeviceType
import cloud.dorvitia.commonapi.usb.IUsbManager
import com.j256.ormlite.support.ConnectionSource
import io.reactivex.Observable
import java.io.File
import java.net.InetAddress
import retrofit2.Response

/** Marker for everything that travels on the host's bus. */
interface Event

interface IEventListener {
    fun onEvent(event: Event)
}

/** The host's bus. It must also deliver events to the services the host started from the library. */
interface IEventBus {
    fun sendEvent(event: Event)
    fun subscribe(onEvent: IEventListener)
    fun unSubscribe(onEvent: IEventListener)
}

interface ICustomService : IEventListener {
    var isRunning: Boolean
    fun onCreate()
    fun onDestroy()
}

interface ILibraryFactory {
    fun initLibraryDagger(data: IClientData, dbConnection: IDbConnection, eventProvider: IEventBus, usbManager: IUsbManager)
    /** Emits (HTTP code, config, frames). */
    fun defaultConfiguration(): Observable<Triple<Int, DisplayConfig?, List<Frame>>>
    fun getRegion(): ServerRegion?
    fun initRetrofit(region: ServerRegion)
    fun authToken(pin: String): Observable<Response<DisplayAccessDetailData>>
    fun applicationInfo(): ApplicationsInfo?
    fun clearAllTables()
    fun applicationInfoToNull()
    fun clearDownloadList()
    fun config(): DisplayConfig
    fun serverAddress(): String
    fun getDownloadService(): ICustomService
    fun getStompService(): ICustomService
    fun getRecordService(positionProvider: IPositionProvider): ICustomService
    fun getSyncService(): ICustomService
    fun saveApplicationInfo(applicationsInfo: ApplicationsInfo)
    fun clearAppInfoFile()
    fun getLibraryVersion(): String
    fun sendReferenceData(referenceData: ReferenceData)
    fun updateMountCardFiles(path: String?)
    fun saveFramesList(list: MutableList<Frame>)
    fun getFrames(): List<Frame>
    fun sendScreenshot(file: File?)
    fun getPin(): Observable<Response<AuthPinResponse>>
    fun getToken(pinBody: AuthPinBody): Observable<Response<DisplayAccessDetailData>>
}

interface IClientData {
    val deviceType: DeviceType
    val libraryPath: File
    val commonApiVersion: String
    val proxyData: ProxyData?
    val playerRootDirectory: File
    val currentIpAddress: InetAddress
    val ipAddressesList: List<InetAddress>
    fun advertisementsDir(): String
    fun standaloneServerConnectData(): StandaloneConnectData?
    /** Path of the settings file; its parent directory must exist. */
    fun settingsFile(): String
}

interface IDbConnection {
    val ormDbConnection: ConnectionSource
    val spatialDbConnection: ISpatiaLiteConnection
}

/** A SpatiaLite database; queries are SpatiaLite SQL. */
interface ISpatiaLiteConnection {
    fun closeConnection()
    fun openConnection()
    fun updateQuery(query: String): Int
    /** Rows of string columns. */
    fun executeQuery(query: String): List<List<String>>
}

/** A server the host names instead of a region; both URLs end with `/`. */
class StandaloneConnectData(val serverUrl: String, val updateUrl: String? = null)
