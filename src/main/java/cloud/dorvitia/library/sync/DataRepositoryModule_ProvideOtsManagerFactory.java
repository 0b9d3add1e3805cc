/*
 * Creates an OtsManager each time get() is called: it takes a DataSyncManager and a Gson from
 * their providers and passes both to the module's provideOtsManager, with no caching here.
 * Preconditions.checkNotNull turns a null result into a NullPointerException carrying the given
 * message.
 */
package cloud.dorvitia.library.sync;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for DataRepositoryModule.provideOtsManager(), kept by hand in the form Dagger generates
 * (there is no annotation processor).
 */
public final class DataRepositoryModule_ProvideOtsManagerFactory implements Factory<OtsManager> {
  private final DataRepositoryModule module;
  private final Provider<DataSyncManager> dataSyncManagerProvider;
  private final Provider<Gson> gsonProvider;

  public DataRepositoryModule_ProvideOtsManagerFactory(DataRepositoryModule module, Provider<DataSyncManager> dataSyncManagerProvider, Provider<Gson> gsonProvider) {
    // These asserts only run when JVM assertions are enabled; otherwise a null argument is
    // accepted here and shows up as a NullPointerException in get().
    assert module != null;
    this.module = module;
    assert dataSyncManagerProvider != null;
    this.dataSyncManagerProvider = dataSyncManagerProvider;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public OtsManager get() {
    return Preconditions.checkNotNull(module.provideOtsManager(dataSyncManagerProvider.get(), gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that does the same as calling the constructor.
   */
  public static Factory<OtsManager> create(DataRepositoryModule module, Provider<DataSyncManager> dataSyncManagerProvider, Provider<Gson> gsonProvider) {
    return new DataRepositoryModule_ProvideOtsManagerFactory(module, dataSyncManagerProvider, gsonProvider);
  }
}
