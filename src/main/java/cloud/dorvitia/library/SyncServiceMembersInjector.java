/*
 * Gives a SyncService its display controller and event bus by reading two providers on each
 * injectMembers call. When the providers come from DaggerLibraryComponent, these are the same
 * instances the other injected classes receive.
 */
package cloud.dorvitia.library;

import cloud.dorvitia.commonapi.IEventBus;
import cloud.dorvitia.library.core.DisplayController;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SyncServiceMembersInjector implements MembersInjector<SyncService> {
  private final Provider<DisplayController> libraryConfigProvider;
  private final Provider<IEventBus> eventBusProvider;

  /**
   * The asserts guard against null providers only when assertions are enabled.
   */
  public SyncServiceMembersInjector(Provider<DisplayController> libraryConfigProvider, Provider<IEventBus> eventBusProvider) {
    assert libraryConfigProvider != null;
    this.libraryConfigProvider = libraryConfigProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  public static MembersInjector<SyncService> create(
      Provider<DisplayController> libraryConfigProvider, Provider<IEventBus> eventBusProvider) {
      return new SyncServiceMembersInjector(libraryConfigProvider, eventBusProvider);
  }

  @Override
  public void injectMembers(SyncService instance) {
    // This null check precedes both get() calls, so a null target causes no dependency to be
    // constructed.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.displayController = libraryConfigProvider.get();
    instance.eventBus = eventBusProvider.get();
  }
}
