/*
 * Builds a UsbUpdateManager from a DisplayController, a Gson, a DataSyncManager and an IEventBus,
 * each taken from its provider and passed to UsbUpdateManagerModule.provideUsbUpdateManager. Every
 * get() resolves all four providers and calls the module method again. This class holds no
 * instance, so it does not itself apply the singleton scope the module declares. A null from the
 * module ends in a NullPointerException.
 */
package cloud.dorvitia.library.sync;

import cloud.dorvitia.commonapi.IEventBus;
import cloud.dorvitia.library.core.DisplayController;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for UsbUpdateManagerModule.provideUsbUpdateManager(), kept by hand in the form Dagger generates
 * (there is no annotation processor).
 */
public final class UsbUpdateManagerModule_ProvideUsbUpdateManagerFactory implements Factory<UsbUpdateManager> {
  private final UsbUpdateManagerModule module;
  private final Provider<DisplayController> displayControllerProvider;
  private final Provider<Gson> gsonProvider;
  private final Provider<DataSyncManager> dataSyncManagerProvider;
  private final Provider<IEventBus> eventBusProvider;

  public UsbUpdateManagerModule_ProvideUsbUpdateManagerFactory(UsbUpdateManagerModule module, Provider<DisplayController> displayControllerProvider, Provider<Gson> gsonProvider, Provider<DataSyncManager> dataSyncManagerProvider, Provider<IEventBus> eventBusProvider) {
    // Assertions run only with -ea. Without them a null provider is kept and breaks at the first
    // get().
    assert module != null;
    this.module = module;
    assert displayControllerProvider != null;
    this.displayControllerProvider = displayControllerProvider;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
    assert dataSyncManagerProvider != null;
    this.dataSyncManagerProvider = dataSyncManagerProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public UsbUpdateManager get() {
    // Providers are asked in argument order, display controller first and event bus last, before
    // the module method runs.
    return Preconditions.checkNotNull(module.provideUsbUpdateManager(displayControllerProvider.get(), gsonProvider.get(), dataSyncManagerProvider.get(), eventBusProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UsbUpdateManager> create(UsbUpdateManagerModule module, Provider<DisplayController> displayControllerProvider, Provider<Gson> gsonProvider, Provider<DataSyncManager> dataSyncManagerProvider, Provider<IEventBus> eventBusProvider) {
    return new UsbUpdateManagerModule_ProvideUsbUpdateManagerFactory(module, displayControllerProvider, gsonProvider, dataSyncManagerProvider, eventBusProvider);
  }
}
