/*
 * Produces a DataSyncManager by fetching a DatabaseManager and an ISpatiaLiteConnection from their
 * providers and passing both to SqlRepositoryModule.provideDataSyncManager. Nothing is cached
 * here: each get() resolves both providers and calls the module method anew. Any sharing of
 * instances therefore rests on what the providers themselves return.
 */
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
  private final Provider<DatabaseManager> databaseManagerProvider;
  private final Provider<ISpatiaLiteConnection> spatiaLiteConnectionProvider;

  public SqlRepositoryModule_ProvideDataSyncManagerFactory(SqlRepositoryModule module, Provider<DatabaseManager> databaseManagerProvider, Provider<ISpatiaLiteConnection> spatiaLiteConnectionProvider) {
    // With assertions off these checks vanish and a null argument is stored as is, failing only
    // when get() uses it.
    assert module != null;
    this.module = module;
    assert databaseManagerProvider != null;
    this.databaseManagerProvider = databaseManagerProvider;
    assert spatiaLiteConnectionProvider != null;
    this.spatiaLiteConnectionProvider = spatiaLiteConnectionProvider;
  }

  @Override
  public DataSyncManager get() {
    // The database manager is resolved before the connection, and a null from the module becomes a
    // NullPointerException carrying this message.
    return Preconditions.checkNotNull(module.provideDataSyncManager(databaseManagerProvider.get(), spatiaLiteConnectionProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DataSyncManager> create(SqlRepositoryModule module, Provider<DatabaseManager> databaseManagerProvider, Provider<ISpatiaLiteConnection> spatiaLiteConnectionProvider) {
    return new SqlRepositoryModule_ProvideDataSyncManagerFactory(module, databaseManagerProvider, spatiaLiteConnectionProvider);
  }
}
