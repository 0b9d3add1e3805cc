/*
 * LibraryFactory is the entry object the host player uses to reach the library. initLibraryDagger
 * must run first: it copies the host's client data into companion fields, extracts the "no
 * content" placeholder image, builds the Dagger graph and injects the controller, event bus and
 * sync manager. Nearly every other override forwards to DisplayController or DataSyncManager, or
 * creates a new service object. The companion fields are process-wide state that other library
 * code reads after initialisation.
 */
package cloud.dorvitia.library

import cloud.dorvitia.api.controller.v1.data.ApplicationsInfo
import cloud.dorvitia.api.controller.v1.data.ServerRegion
import cloud.dorvitia.api.server.v1_2.data.AuthPinBody
import cloud.dorvitia.api.server.v1_2.data.AuthPinResponse
import cloud.dorvitia.api.server.v1_2.data.DisplayAccessDetailData
import cloud.dorvitia.api.server.v1_2.data.DisplayConfig
import cloud.dorvitia.api.server.v1_2.data.Frame
import cloud.dorvitia.api.server.v1_2.data.ProxyData
import cloud.dorvitia.api.server.v1_2.data.ReferenceData
import cloud.dorvitia.commonapi.IClientData
import cloud.dorvitia.commonapi.ICustomService
import cloud.dorvitia.commonapi.IDbConnection
import cloud.dorvitia.commonapi.IEventBus
import cloud.dorvitia.commonapi.ILibraryFactory
import cloud.dorvitia.commonapi.IPositionProvider
import cloud.dorvitia.commonapi.StandaloneConnectData
import cloud.dorvitia.commonapi.StopAllServices
import cloud.dorvitia.commonapi.constants.DeviceType
import cloud.dorvitia.commonapi.usb.IUsbManager
import cloud.dorvitia.library.core.DisplayController
import cloud.dorvitia.library.sync.DataSyncManager
import cloud.dorvitia.library.sync.DbHelperOrmModule
import cloud.dorvitia.library.sync.DisplayControllerModule
import cloud.dorvitia.library.sync.EventBusModule
import cloud.dorvitia.library.sync.SpatiaLiteModule
import cloud.dorvitia.library.sync.UsbModule
import io.reactivex.Observable
import java.io.File
import java.net.InetAddress
import javax.inject.Inject
import org.slf4j.LoggerFactory
import retrofit2.Response

class LibraryFactory : ILibraryFactory {
  companion object {
    /**
     * Only initLibraryDagger assigns this, so calling component() before initialisation throws
     * UninitializedPropertyAccessException. A second initialisation replaces the graph.
     */
    lateinit var graph: AppComponent

    fun component(): AppComponent = graph

    /**
     * Like the other lateinit fields here, this is filled from IClientData in initLibraryDagger,
     * and reading it earlier throws.
     */
    lateinit var rootDirectory: File

    lateinit var deviceType: DeviceType

    lateinit var playerCommonApiVersion: String
    lateinit var libraryFile: File

    /**
     * initLibraryDagger overwrites this with the host's advertisements directory, and
     * imageDirectory resolves against it each time it is read.
     */
    var csPlayerFolder: String = ""

    /** Where `error_no_content.jpg` is looked up: the host's advertisements folder. */
    val imageDirectory: File get() = File(csPlayerFolder)

    /**
     * This stays nullable because the client may provide no standalone connection data.
     */
    var standaloneData: StandaloneConnectData? = null

    /**
     * This is copied from the client and may be null.
     */
    var proxyData: ProxyData? = null

    lateinit var ipAddress: InetAddress

    lateinit var ipAddressList: List<InetAddress>
  }

  private val log = LoggerFactory.getLogger(this.javaClass)

  @Inject
  lateinit var displayController: DisplayController

  @Inject
  lateinit var eventBus: IEventBus

  @Inject
  lateinit var dataSyncManager: DataSyncManager

  override fun initLibraryDagger(
    data: IClientData,
    dbConnection: IDbConnection,
    eventProvider: IEventBus,
    usbManager: IUsbManager
  ) {
    deviceType = data.deviceType
    libraryFile = data.libraryPath
    playerCommonApiVersion = data.commonApiVersion
    csPlayerFolder = data.advertisementsDir()
    standaloneData = data.standaloneServerConnectData()
    proxyData = data.proxyData
    rootDirectory = data.playerRootDirectory
    ipAddress = data.currentIpAddress
    ipAddressList = data.ipAddressesList
    // The "no content" placeholder ships in the jar; FramePlayer and DisplayManager look for it
    // as a file in imageDirectory.
    File(imageDirectory, "error_no_content.jpg").takeIf { !it.exists() }?.let { image ->
      javaClass.classLoader.getResourceAsStream("error_no_content.jpg")?.use { input ->
        image.outputStream().use { input.copyTo(it) }
      }
    }
    // The version marker sits next to the settings file; for example, a settings file at
    // /opt/player/settings.json gives /opt/player/.dbVersion.
    val dbVersionFile = File(File(data.settingsFile()).parentFile.absolutePath, ".dbVersion")
    // The same IDbConnection is passed to both the ORM module and the SpatiaLite module, so they
    // share one database connection.
    graph = DaggerLibraryComponent.builder()
      .displayControllerModule(DisplayControllerModule(data.settingsFile()))
      .eventBusModule(EventBusModule(eventProvider))
      .dbHelperOrmModule(DbHelperOrmModule(dbConnection, dbVersionFile.absolutePath))
      .spatiaLiteModule(SpatiaLiteModule(dbConnection))
      .usbModule(UsbModule(usbManager))
      .build()
    // Injection must follow the build. Until then displayController, eventBus and dataSyncManager are
    // unset, and any method that reads them throws.
    graph.inject(this)
  }

  /**
   * Each emission is (HTTP code, config or null, frames). The frames from the controller are
   * passed on whatever the code is.
   */
  override fun defaultConfiguration(): Observable<Triple<Int, DisplayConfig?, List<Frame>>> {
    return displayController.loadDisplayConfigAndFrames()
      .switchMap {
        log.debug("configOfServer: code={}", it.third)
        // With code 200 the loaded config is kept. With 401 the config becomes null after the
        // cleanup below runs. Any other code, such as 500, gives a null config but keeps the code
        // and frames, so the caller can tell the cases apart by the first element.
        val config = when (it.third) {
          200 -> {
            it.first
          }
          401 -> {
            // unauthorized: stop all services and drop the stored state
            eventBus.sendEvent(StopAllServices)
            displayController.resetState()
            displayController.clearAppInfoFile()
            null
          }
          else -> null
        }
        // The original code and frames are kept next to the chosen config.
        return@switchMap Observable.just(Triple(it.third, config, it.second))
      }
  }

  override fun getRegion(): ServerRegion? {
    return displayController.getServerRegion()
  }

  override fun initRetrofit(region: ServerRegion) {
    displayController.setServerRegion(region)
  }

  override fun authToken(pin: String): Observable<Response<DisplayAccessDetailData>> {
    return displayController.requestDisplayAccess(pin)
  }

  override fun applicationInfo(): ApplicationsInfo? {
    return displayController.getApplicationsInfo()
  }

  override fun clearAllTables() {
    displayController.resetState()
  }

  override fun applicationInfoToNull() {
    displayController.clearAllData()
  }

  override fun clearDownloadList() {
    displayController.removeDownloadingMediaInQueue("", true)
  }

  override fun config(): DisplayConfig {
    return displayController.getDisplayConfig()
  }

  override fun serverAddress(): String {
    return displayController.getToken()
  }

  /**
   * Each call builds a new service instance; nothing is cached, so the caller owns the lifecycle
   * of what it receives.
   */
  override fun getDownloadService(): ICustomService = DownloadService()

  override fun getStompService(): ICustomService = StompService()

  /**
   * The position provider is handed straight to the new RecordService.
   */
  override fun getRecordService(positionProvider: IPositionProvider): ICustomService = RecordService(positionProvider)

  override fun getSyncService(): ICustomService = SyncService()

  override fun saveApplicationInfo(applicationsInfo: ApplicationsInfo) {
    displayController.setApplicationsInfo(applicationsInfo)
  }

  override fun clearAppInfoFile() {
    displayController.clearAppInfoFile()
  }

  /**
   * This is a build-time constant, so it does not need the Dagger graph.
   */
  override fun getLibraryVersion(): String {
    return BuildConfig.VERSION
  }

  override fun sendReferenceData(referenceData: ReferenceData) {
    displayController.setReferenceData(referenceData)
  }

  override fun updateMountCardFiles(path: String?) {}

  override fun saveFramesList(list: MutableList<Frame>) {
    // Saving goes through DataSyncManager, while reading in getFrames goes through
    // DisplayController.
    dataSyncManager.saveFrames(list)
  }

  /**
   * Only the id and the geometry (x, y, z, width, height) are copied. The content list is empty
   * and the remaining fields are null or empty strings, so callers receive layout without content.
   */
  override fun getFrames(): List<Frame> = displayController.frames.map {
    Frame(
      it.frameId,
      it.x,
      it.y,
      it.z,
      it.width,
      it.height,
      emptyList(),
      null,
      null,
      null,
      "",
      null
    )
  }

  override fun sendScreenshot(file: File?) {
    displayController.sendScreenshot(file)
  }

  override fun getPin(): Observable<Response<AuthPinResponse>> {
    return displayController.requestAuthPin()
  }

  override fun getToken(pinBody: AuthPinBody): Observable<Response<DisplayAccessDetailData>> {
    return displayController.submitAuthPin(pinBody)
  }
}
