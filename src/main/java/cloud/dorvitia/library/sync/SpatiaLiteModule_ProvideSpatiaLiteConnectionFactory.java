/*
 * Hands out the ISpatiaLiteConnection made by SpatiaLiteModule.provideSpatiaLiteConnection. It
 * calls the module again on every get() and rejects a null result with a NullPointerException.
 */
package cloud.dorvitia.library.sync;

import cloud.dorvitia.commonapi.ISpatiaLiteConnection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for SpatiaLiteModule.provideSpatiaLiteConnection(), kept by hand in the form Dagger generates
 * (there is no annotation processor).
 */
public final class SpatiaLiteModule_ProvideSpatiaLiteConnectionFactory implements Factory<ISpatiaLiteConnection> {
  private final SpatiaLiteModule module;

  public SpatiaLiteModule_ProvideSpatiaLiteConnectionFactory(SpatiaLiteModule module) {
    // This check runs only with assertions enabled; otherwise a null module surfaces as a
    // NullPointerException at the first get().
    assert module != null;
    this.module = module;
  }

  @Override
  public ISpatiaLiteConnection get() {
    return Preconditions.checkNotNull(module.provideSpatiaLiteConnection(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ISpatiaLiteConnection> create(SpatiaLiteModule module) {
    return new SpatiaLiteModule_ProvideSpatiaLiteConnectionFactory(module);
  }
}
