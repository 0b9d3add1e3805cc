package cloud.dorvitia.library.sync;

import cloud.dorvitia.commonapi.ISpatiaLiteConnection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for SqlRepositoryModule.provideDataSyncManager(), kept by hand in the form Dagger generates
 * (there is no annotation processor).
 */
public final class SqlRepositoryModule_ProvideDataSyncManagerFactory implements Factory<DataSyncManager> {
  private final SqlRepositoryModule module;
  private final Provider<DatabaseManager> dbHelperOrmProvider;
  private final Provider<ISpatiaLiteConnection> spatialiteConnectProvider;

  public SqlRepositoryModule_ProvideDataSyncManagerFactory(SqlRepositoryModule module, Provider<DatabaseManager> dbHelperOrmProvider, Provider<ISpatiaLiteConnection> spatialiteConnectProvider) {
    assert module != null;
    this.module = module;
    assert dbHelperOrmProvider != null;
    this.dbHelperOrmProvider = dbHelperOrmProvider;
    assert spatialiteConnectProvider != null;
    this.spatialiteConnectProvider = spatialiteConnectProvider;
  }

  @Override
  public DataSyncManager get() {
    return Preconditions.checkNotNull(module.provideDataSyncManager(dbHelperOrmProvider.get(), spatialiteConnectProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DataSyncManager> create(SqlRepositoryModule module, Provider<DatabaseManager> dbHelperOrmProvider, Provider<ISpatiaLiteConnection> spatialiteConnectProvider) {
    return new SqlRepositoryModule_ProvideDataSyncManagerFactory(module, dbHelperOrmProvider, spatialiteConnectProvider);
  }
}
