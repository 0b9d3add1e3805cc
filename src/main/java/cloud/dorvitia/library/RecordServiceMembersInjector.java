/*
 * Injects a RecordService from seven providers, the widest set of any injector in the component,
 * covering Gson, the event bus and the USB manager besides the managers named above. The providers
 * are stored at construction and read on every injectMembers call, so the service receives
 * whatever they return. With the component's caching providers, that is the shared set of objects.
 */
package cloud.dorvitia.library;

import cloud.dorvitia.commonapi.IEventBus;
import cloud.dorvitia.commonapi.usb.IUsbManager;
import cloud.dorvitia.library.core.DisplayController;
import cloud.dorvitia.library.sync.DataSyncManager;
import cloud.dorvitia.library.sync.OtsManager;
import cloud.dorvitia.library.sync.UsbUpdateManager;

import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects all seven RecordService fields. The DisplayController goes into displayController, OtsManager
 * into otsManager, UsbUpdateManager into usbUpdateManager and DataSyncManager into
 * dataSyncManager.
 */
public final class RecordServiceMembersInjector implements MembersInjector<RecordService> {
  private final Provider<DisplayController> libraryConfigProvider;
  private final Provider<IEventBus> eventBusProvider;
  private final Provider<Gson> gsonProvider;
  private final Provider<OtsManager> otsManagerProvider;
  private final Provider<IUsbManager> usbManagerProvider;
  private final Provider<UsbUpdateManager> usbUpdateManagerProvider;
  private final Provider<DataSyncManager> repositoryProvider;

  /**
   * All seven provider types differ, so swapping two arguments here, in create or in
   * DaggerLibraryComponent.initialize fails to compile instead of misplacing a dependency. The
   * asserts are checked only with assertions enabled.
   */
  public RecordServiceMembersInjector(Provider<DisplayController> libraryConfigProvider, Provider<IEventBus> eventBusProvider, Provider<Gson> gsonProvider, Provider<OtsManager> otsManagerProvider, Provider<IUsbManager> usbManagerProvider, Provider<UsbUpdateManager> usbUpdateManagerProvider, Provider<DataSyncManager> repositoryProvider) {
    assert libraryConfigProvider != null;
    this.libraryConfigProvider = libraryConfigProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
    assert otsManagerProvider != null;
    this.otsManagerProvider = otsManagerProvider;
    assert usbManagerProvider != null;
    this.usbManagerProvider = usbManagerProvider;
    assert usbUpdateManagerProvider != null;
    this.usbUpdateManagerProvider = usbUpdateManagerProvider;
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<RecordService> create(
      Provider<DisplayController> libraryConfigProvider, Provider<IEventBus> eventBusProvider, Provider<Gson> gsonProvider, Provider<OtsManager> otsManagerProvider, Provider<IUsbManager> usbManagerProvider, Provider<UsbUpdateManager> usbUpdateManagerProvider, Provider<DataSyncManager> repositoryProvider) {
      return new RecordServiceMembersInjector(libraryConfigProvider, eventBusProvider, gsonProvider, otsManagerProvider, usbManagerProvider, usbUpdateManagerProvider, repositoryProvider);
  }

  @Override
  public void injectMembers(RecordService instance) {
    // This check comes before any get(), so a null target never triggers construction of the
    // objects behind the providers.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // When wired by DaggerLibraryComponent, this first get() may construct the DisplayController
    // together with the event bus, database manager, connection, DataSyncManager and OtsManager it
    // depends on. The later gets then return those already built instances.
    instance.displayController = libraryConfigProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.gson = gsonProvider.get();
    instance.otsManager = otsManagerProvider.get();
    instance.usbManager = usbManagerProvider.get();
    instance.usbUpdateManager = usbUpdateManagerProvider.get();
    // A provider that throws part way leaves the earlier fields set and the later ones unchanged,
    // so the service can be left partly injected.
    instance.dataSyncManager = repositoryProvider.get();
  }
}
