/*
 * Sets two fields of a DownloadService from providers given at construction.
 * DaggerLibraryComponent passes its caching providers, so each call hands over that component's
 * shared instances.
 */
package cloud.dorvitia.library;

import cloud.dorvitia.library.core.DisplayController;
import cloud.dorvitia.library.sync.DataSyncManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects a DownloadService: displayController receives the DisplayController and dataSyncManager the
 * DataSyncManager.
 */
public final class DownloadServiceMembersInjector implements MembersInjector<DownloadService> {
  private final Provider<DisplayController> libraryConfigProvider;
  private final Provider<DataSyncManager> repositoryProvider;

  /**
   * Null providers are caught here only when assertions are enabled; otherwise the failure
   * surfaces as a NullPointerException inside injectMembers.
   */
  public DownloadServiceMembersInjector(Provider<DisplayController> libraryConfigProvider, Provider<DataSyncManager> repositoryProvider) {
    assert libraryConfigProvider != null;
    this.libraryConfigProvider = libraryConfigProvider;
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<DownloadService> create(
      Provider<DisplayController> libraryConfigProvider, Provider<DataSyncManager> repositoryProvider) {
      return new DownloadServiceMembersInjector(libraryConfigProvider, repositoryProvider);
  }

  @Override
  public void injectMembers(DownloadService instance) {
    // Rejecting null before any get() means no provider is asked to build its value for a call
    // that cannot succeed.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.displayController = libraryConfigProvider.get();
    instance.dataSyncManager = repositoryProvider.get();
  }
}
