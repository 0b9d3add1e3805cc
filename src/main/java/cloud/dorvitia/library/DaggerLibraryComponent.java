/*
 * Wires the library's shared objects and hands them to four services and LibraryFactory through
 * the AppComponent inject methods. A Builder collects the module objects, fills in defaults for
 * the optional ones and constructs the component, whose constructor runs initialize once to chain
 * the providers in dependency order. Each object provider is wrapped by DoubleCheck, so it creates
 * its value on first request and then keeps it. As a result, all classes injected by one component
 * share the same DisplayController, event bus, DataSyncManager and other objects, while a second
 * build() yields a separate set.
 */
package cloud.dorvitia.library;

import cloud.dorvitia.commonapi.IEventBus;
import cloud.dorvitia.commonapi.ISpatiaLiteConnection;
import cloud.dorvitia.commonapi.usb.IUsbManager;
import cloud.dorvitia.library.core.DisplayController;
import cloud.dorvitia.library.sync.DataRepositoryModule;
import cloud.dorvitia.library.sync.DataRepositoryModule_ProvideOtsManagerFactory;
import cloud.dorvitia.library.sync.DataSyncManager;
import cloud.dorvitia.library.sync.DatabaseManager;
import cloud.dorvitia.library.sync.DbHelperOrmModule;
import cloud.dorvitia.library.sync.DbHelperOrmModule_ProvideDbHelperOrmFactory;
import cloud.dorvitia.library.sync.DisplayControllerModule;
import cloud.dorvitia.library.sync.DisplayControllerModule_ProvideDisplayControllerFactory;
import cloud.dorvitia.library.sync.EventBusModule;
import cloud.dorvitia.library.sync.EventBusModule_ProvideEventBusFactory;
import cloud.dorvitia.library.sync.GsonModule;
import cloud.dorvitia.library.sync.GsonModule_ProvideGsonFactory;
import cloud.dorvitia.library.sync.OtsManager;
import cloud.dorvitia.library.sync.SpatiaLiteModule;
import cloud.dorvitia.library.sync.SpatiaLiteModule_ProvideSpatiaLiteConnectionFactory;
import cloud.dorvitia.library.sync.SqlRepositoryModule;
import cloud.dorvitia.library.sync.SqlRepositoryModule_ProvideDataSyncManagerFactory;
import cloud.dorvitia.library.sync.UsbModule;
import cloud.dorvitia.library.sync.UsbModule_ProvideUsbManagerFactory;
import cloud.dorvitia.library.sync.UsbUpdateManager;
import cloud.dorvitia.library.sync.UsbUpdateManagerModule;
import cloud.dorvitia.library.sync.UsbUpdateManagerModule_ProvideUsbUpdateManagerFactory;

import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerLibraryComponent implements AppComponent {
  /**
   * These providers hold the component-wide single instances; they are assigned only in initialize
   * and stay null until it runs.
   */
  private Provider<IEventBus> eventBusProvider;
  private Provider<ISpatiaLiteConnection> connectionProvider;
  private Provider<IUsbManager> usbManagerProvider;
  private Provider<DatabaseManager> databaseManagerProvider;
  private Provider<Gson> gsonProvider;
  private Provider<DataSyncManager> dataSyncManagerProvider;
  private Provider<OtsManager> otsManagerProvider;
  private Provider<DisplayController> displayControllerProvider;
  private Provider<UsbUpdateManager> usbUpdateManagerProvider;
  /**
   * There is one members injector per injectable type; each reads from the providers above, so it
   * has to be created after them in initialize.
   */
  private MembersInjector<DownloadService> downloadServiceMembersInjector;
  private MembersInjector<RecordService> recordServiceMembersInjector;
  private MembersInjector<StompService> stompServiceMembersInjector;
  private MembersInjector<SyncService> syncServiceMembersInjector;
  private MembersInjector<LibraryFactory> libraryFactoryMembersInjector;


  private DaggerLibraryComponent(Builder builder) {
    // Only build() calls this constructor, passing itself, so the builder is not null here; the
    // assert is checked only when the JVM runs with assertions enabled.
    assert builder != null;
    initialize(builder);
  }


  /**
   * To use the component, set the five required modules on the returned builder, then call
   * build().
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each field is read by later create calls, and a provider read before its
   * assignment would still be null and would be passed on as null. DoubleCheck.provider makes each
   * value lazy and cached, so nothing is constructed here, only on the first get().
   */
  private void initialize(final Builder builder) {
    this.eventBusProvider = DoubleCheck.provider(EventBusModule_ProvideEventBusFactory.create(builder.eventBusModule));
    this.databaseManagerProvider = DoubleCheck.provider(DbHelperOrmModule_ProvideDbHelperOrmFactory.create(builder.dbHelperOrmModule));
    this.connectionProvider = DoubleCheck.provider(SpatiaLiteModule_ProvideSpatiaLiteConnectionFactory.create(builder.connectionModule));
    // DataSyncManager is built from the database manager and the SpatiaLite connection, so both of
    // those providers have to be assigned above it.
    this.dataSyncManagerProvider =
        DoubleCheck.provider(SqlRepositoryModule_ProvideDataSyncManagerFactory.create(builder.repositoryModule, databaseManagerProvider, connectionProvider));
    this.gsonProvider = DoubleCheck.provider(GsonModule_ProvideGsonFactory.create(builder.gsonModule));
    this.otsManagerProvider =
        DoubleCheck.provider(DataRepositoryModule_ProvideOtsManagerFactory.create(builder.dataRepositoryModule, dataSyncManagerProvider, gsonProvider));
    // DisplayController draws on five other providers, hence its place after all of them; every
    // injector below receives it.
    this.displayControllerProvider =
        DoubleCheck.provider(DisplayControllerModule_ProvideDisplayControllerFactory.create(
            builder.displayControllerModule,
            eventBusProvider,
            databaseManagerProvider,
            connectionProvider,
            dataSyncManagerProvider,
            otsManagerProvider));
    this.downloadServiceMembersInjector =
        DownloadServiceMembersInjector.create(
            displayControllerProvider, dataSyncManagerProvider);
    // The USB manager is needed only by UsbUpdateManager and RecordService, so it can be created
    // this late, after the download injector that does not use it.
    this.usbManagerProvider = DoubleCheck.provider(UsbModule_ProvideUsbManagerFactory.create(builder.usbModule));
    this.usbUpdateManagerProvider =
        DoubleCheck.provider(UsbUpdateManagerModule_ProvideUsbUpdateManagerFactory.create(
            builder.usbUpdateManagerModule,
            displayControllerProvider,
            gsonProvider,
            dataSyncManagerProvider,
            eventBusProvider));
    this.recordServiceMembersInjector =
        RecordServiceMembersInjector.create(
            displayControllerProvider,
            eventBusProvider,
            gsonProvider,
            otsManagerProvider,
            usbManagerProvider,
            usbUpdateManagerProvider,
            dataSyncManagerProvider);
    this.stompServiceMembersInjector =
        StompServiceMembersInjector.create(
            displayControllerProvider, gsonProvider, eventBusProvider);
    this.syncServiceMembersInjector =
        SyncServiceMembersInjector.create(
            displayControllerProvider, eventBusProvider);
    this.libraryFactoryMembersInjector =
        LibraryFactoryMembersInjector.create(
            displayControllerProvider, eventBusProvider, dataSyncManagerProvider);
  }

  /**
   * Each inject call re-reads the providers, but because they cache, injecting twice hands the
   * same instances to both targets.
   */
  @Override
  public void inject(DownloadService service) {
    downloadServiceMembersInjector.injectMembers(service);
  }

  @Override
  public void inject(RecordService service) {
    recordServiceMembersInjector.injectMembers(service);
  }

  @Override
  public void inject(StompService service) {
    stompServiceMembersInjector.injectMembers(service);
  }

  @Override
  public void inject(SyncService service) {
    syncServiceMembersInjector.injectMembers(service);
  }

  @Override
  public void inject(LibraryFactory lib) {
    libraryFactoryMembersInjector.injectMembers(lib);
  }

  /**
   * Only five modules have setters. The repository, Gson, data repository and USB update manager
   * modules have none, so build() always supplies default instances of those.
   */
  public static final class Builder {
    private EventBusModule eventBusModule;
    private SpatiaLiteModule connectionModule;
    private DbHelperOrmModule dbHelperOrmModule;
    private DisplayControllerModule displayControllerModule;
    private UsbModule usbModule;
    private SqlRepositoryModule repositoryModule;
    private GsonModule gsonModule;
    private DataRepositoryModule dataRepositoryModule;
    private UsbUpdateManagerModule usbUpdateManagerModule;


    private Builder() {
    }

    /**
     * The checks run in this order, so when several required modules are missing, the first one in
     * the order eventBus, dbHelperOrm, spatiaLite, displayController, usb is reported. Example:
     * setting every module but usbModule fills in the four defaults and then throws
     * IllegalStateException naming UsbModule's canonical class name.
     */
    public AppComponent build() {
      if (eventBusModule == null) {
        throw new IllegalStateException(EventBusModule.class.getCanonicalName() + " must be set");
      }
      if (dbHelperOrmModule == null) {
        throw new IllegalStateException(DbHelperOrmModule.class.getCanonicalName() + " must be set");
      }
      if (connectionModule == null) {
        throw new IllegalStateException(SpatiaLiteModule.class.getCanonicalName() + " must be set");
      }
      // Defaults are stored on the builder itself, so a later build() on the same builder reuses
      // these module objects instead of creating new ones.
      if (repositoryModule == null) {
        this.repositoryModule = new SqlRepositoryModule();
      }
      if (gsonModule == null) {
        this.gsonModule = new GsonModule();
      }
      if (dataRepositoryModule == null) {
        this.dataRepositoryModule = new DataRepositoryModule();
      }
      if (displayControllerModule == null) {
        throw new IllegalStateException(DisplayControllerModule.class.getCanonicalName() + " must be set");
      }
      if (usbModule == null) {
        throw new IllegalStateException(UsbModule.class.getCanonicalName() + " must be set");
      }
      if (usbUpdateManagerModule == null) {
        this.usbUpdateManagerModule = new UsbUpdateManagerModule();
      }
      return new DaggerLibraryComponent(this);
    }

    /**
     * Each setter rejects null at once through Preconditions.checkNotNull and returns the builder
     * for chaining; calling it again replaces the earlier module.
     */
    public Builder eventBusModule(EventBusModule eventBusModule) {
      this.eventBusModule = Preconditions.checkNotNull(eventBusModule);
      return this;
    }

    public Builder dbHelperOrmModule(DbHelperOrmModule dbHelperOrmModule) {
      this.dbHelperOrmModule = Preconditions.checkNotNull(dbHelperOrmModule);
      return this;
    }

    public Builder spatiaLiteModule(SpatiaLiteModule connectionModule) {
      this.connectionModule = Preconditions.checkNotNull(connectionModule);
      return this;
    }

    public Builder displayControllerModule(DisplayControllerModule displayControllerModule) {
      this.displayControllerModule = Preconditions.checkNotNull(displayControllerModule);
      return this;
    }

    public Builder usbModule(UsbModule usbModule) {
      this.usbModule = Preconditions.checkNotNull(usbModule);
      return this;
    }
  }
}
