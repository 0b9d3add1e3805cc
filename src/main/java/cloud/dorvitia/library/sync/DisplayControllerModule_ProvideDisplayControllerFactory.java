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
  private final Provider<DatabaseManager> dbHelperOrmProvider;
  private final Provider<ISpatiaLiteConnection> spatialDbProvider;
  private final Provider<DataSyncManager> sqlRepositoryProvider;
  private final Provider<OtsManager> otsMetricResolverProvider;

  public DisplayControllerModule_ProvideDisplayControllerFactory(DisplayControllerModule module, Provider<IEventBus> eventBusProvider, Provider<DatabaseManager> dbHelperOrmProvider, Provider<ISpatiaLiteConnection> spatialDbProvider, Provider<DataSyncManager> sqlRepositoryProvider, Provider<OtsManager> otsMetricResolverProvider) {
    assert module != null;
    this.module = module;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert dbHelperOrmProvider != null;
    this.dbHelperOrmProvider = dbHelperOrmProvider;
    assert spatialDbProvider != null;
    this.spatialDbProvider = spatialDbProvider;
    assert sqlRepositoryProvider != null;
    this.sqlRepositoryProvider = sqlRepositoryProvider;
    assert otsMetricResolverProvider != null;
    this.otsMetricResolverProvider = otsMetricResolverProvider;
  }

  @Override
  public DisplayController get() {
    return Preconditions.checkNotNull(module.provideDisplayController(eventBusProvider.get(), dbHelperOrmProvider.get(), spatialDbProvider.get(), sqlRepositoryProvider.get(), otsMetricResolverProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DisplayController> create(DisplayControllerModule module, Provider<IEventBus> eventBusProvider, Provider<DatabaseManager> dbHelperOrmProvider, Provider<ISpatiaLiteConnection> spatialDbProvider, Provider<DataSyncManager> sqlRepositoryProvider, Provider<OtsManager> otsMetricResolverProvider) {
    return new DisplayControllerModule_ProvideDisplayControllerFactory(module, eventBusProvider, dbHelperOrmProvider, spatialDbProvider, sqlRepositoryProvider, otsMetricResolverProvider);
  }
}
