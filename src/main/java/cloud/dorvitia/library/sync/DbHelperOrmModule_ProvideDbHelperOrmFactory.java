package cloud.dorvitia.library.sync;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for DbHelperOrmModule.provideDbHelperOrm(), kept by hand in the form Dagger generates
 * (there is no annotation processor).
 */
public final class DbHelperOrmModule_ProvideDbHelperOrmFactory implements Factory<DatabaseManager> {
  private final DbHelperOrmModule module;

  public DbHelperOrmModule_ProvideDbHelperOrmFactory(DbHelperOrmModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public DatabaseManager get() {
    return Preconditions.checkNotNull(module.provideDbHelperOrm(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DatabaseManager> create(DbHelperOrmModule module) {
    return new DbHelperOrmModule_ProvideDbHelperOrmFactory(module);
  }
}
