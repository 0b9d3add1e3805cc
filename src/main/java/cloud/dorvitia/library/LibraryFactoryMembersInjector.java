/*
 * Fills three fields of a LibraryFactory from providers stored at construction and read again on
 * every injectMembers call. With the component's caching providers, the factory ends up holding
 * the same DisplayController, event bus and DataSyncManager as the injected services.
 */
package cloud.dorvitia.library;

import cloud.dorvitia.commonapi.IEventBus;
import cloud.dorvitia.library.core.DisplayController;
import cloud.dorvitia.library.sync.DataSyncManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects a LibraryFactory with the DisplayController, the event bus and the DataSyncManager,
 * which goes into dataSyncManager.
 */
public final class LibraryFactoryMembersInjector implements MembersInjector<LibraryFactory> {
  private final Provider<DisplayController> libraryConfigProvider;
  private final Provider<IEventBus> eventBusProvider;
  private final Provider<DataSyncManager> repositoryProvider;

  /**
   * The asserts take effect only with assertions enabled; otherwise a null provider fails later,
   * at get().
   */
  public LibraryFactoryMembersInjector(Provider<DisplayController> libraryConfigProvider, Provider<IEventBus> eventBusProvider, Provider<DataSyncManager> repositoryProvider) {
    assert libraryConfigProvider != null;
    this.libraryConfigProvider = libraryConfigProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<LibraryFactory> create(
      Provider<DisplayController> libraryConfigProvider, Provider<IEventBus> eventBusProvider, Provider<DataSyncManager> repositoryProvider) {
      return new LibraryFactoryMembersInjector(libraryConfigProvider, eventBusProvider, repositoryProvider);
  }

  @Override
  public void injectMembers(LibraryFactory instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are set in this order, so if a provider throws while building its value, the fields
    // before it are already set and the rest keep their old values.
    instance.displayController = libraryConfigProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.dataSyncManager = repositoryProvider.get();
  }
}
