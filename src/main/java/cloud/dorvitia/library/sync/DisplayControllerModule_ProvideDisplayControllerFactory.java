/*
 * Builds a DisplayController on demand by resolving five dependencies from their providers and
 * passing them to DisplayControllerModule.provideDisplayController. The constructor or the static
 * create only stores the module and the providers. Each get() then pulls a value from every
 * provider and calls the module method again, so this class keeps no instance of its own. A null
 * result is turned into a NullPointerException instead of being handed on.
 */
package cloud.dorvitia.library.sync;

import cloud.dorvitia.commonapi.IEventBus;
import cloud.dorvitia.commonapi.ISpatiaLiteConnection;
import cloud.dorvitia.library.core.DisplayController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for DisplayControllerModule.provideDisplayController(), kept by hand in the form Dagger generates
 * (there is no annotation processor).
 */
public final class DisplayControllerModule_ProvideDisplayControllerFactory implements Factory<DisplayController> {
  private final DisplayControllerModule module;
  private final Provider<IEventBus> eventBusProvider;
  private final Provider<DatabaseManager> databaseManagerProvider;
  private final Provider<ISpatiaLiteConnection> spatialDbProvider;
  private final Provider<DataSyncManager> dataSyncManagerProvider;
  private final Provider<OtsManager> otsManagerProvider;

  public DisplayControllerModule_ProvideDisplayControllerFactory(DisplayControllerModule module, Provider<IEventBus> eventBusProvider, Provider<DatabaseManager> databaseManagerProvider, Provider<ISpatiaLiteConnection> spatialDbProvider, Provider<DataSyncManager> dataSyncManagerProvider, Provider<OtsManager> otsManagerProvider) {
    // These asserts run only when the JVM has assertions enabled. Otherwise a null is stored as is
    // and fails with a NullPointerException at the first get().
    assert module != null;
    this.module = module;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert databaseManagerProvider != null;
    this.databaseManagerProvider = databaseManagerProvider;
    assert spatialDbProvider != null;
    this.spatialDbProvider = spatialDbProvider;
    assert dataSyncManagerProvider != null;
    this.dataSyncManagerProvider = dataSyncManagerProvider;
    assert otsManagerProvider != null;
    this.otsManagerProvider = otsManagerProvider;
  }

  @Override
  public DisplayController get() {
    // Java evaluates the arguments left to right, so the event bus provider is asked first and
    // otsManagerProvider last. Preconditions.checkNotNull throws NullPointerException with this
    // message if the module returns null.
    return Preconditions.checkNotNull(module.provideDisplayController(eventBusProvider.get(), databaseManagerProvider.get(), spatialDbProvider.get(), dataSyncManagerProvider.get(), otsManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DisplayController> create(DisplayControllerModule module, Provider<IEventBus> eventBusProvider, Provider<DatabaseManager> databaseManagerProvider, Provider<ISpatiaLiteConnection> spatialDbProvider, Provider<DataSyncManager> dataSyncManagerProvider, Provider<OtsManager> otsManagerProvider) {
    return new DisplayControllerModule_ProvideDisplayControllerFactory(module, eventBusProvider, databaseManagerProvider, spatialDbProvider, dataSyncManagerProvider, otsManagerProvider);
  }
}
