package cloud.dorvitia.library.sync;

import cloud.dorvitia.commonapi.ISpatiaLiteConnection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for SpatiaLiteModule.provideSpatiaLiteConnection(), kept by hand in the form Dagger generates
 * (there is no annotation processor).
 */
public final class ConnectionProvider implements Factory<ISpatiaLiteConnection> {
  private final SpatiaLiteModule module;

  public ConnectionProvider(SpatiaLiteModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public ISpatiaLiteConnection get() {
    return Preconditions.checkNotNull(module.provideSpatiaLiteConnection(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ISpatiaLiteConnection> create(SpatiaLiteModule module) {
    return new ConnectionProvider(module);
  }
}
