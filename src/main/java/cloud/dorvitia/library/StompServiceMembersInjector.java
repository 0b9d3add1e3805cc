/*
 * Sets a StompService's display controller, Gson and event bus fields from three providers held
 * since construction. Each injectMembers call reads all three again; with the component's caching
 * providers, it receives the same shared instances every time.
 */
package cloud.dorvitia.library;

import cloud.dorvitia.commonapi.IEventBus;
import cloud.dorvitia.library.core.DisplayController;

import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects a StompService with the DisplayController, which goes into its displayController field, plus
 * Gson and the event bus.
 */
public final class StompServiceMembersInjector implements MembersInjector<StompService> {
  private final Provider<DisplayController> libraryConfigProvider;
  private final Provider<Gson> gsonProvider;
  private final Provider<IEventBus> eventBusProvider;

  /**
   * The null checks run only when the JVM has assertions enabled; without them, a null provider
   * fails at get() during injection.
   */
  public StompServiceMembersInjector(Provider<DisplayController> libraryConfigProvider, Provider<Gson> gsonProvider, Provider<IEventBus> eventBusProvider) {
    assert libraryConfigProvider != null;
    this.libraryConfigProvider = libraryConfigProvider;
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  public static MembersInjector<StompService> create(
      Provider<DisplayController> libraryConfigProvider, Provider<Gson> gsonProvider, Provider<IEventBus> eventBusProvider) {
      return new StompServiceMembersInjector(libraryConfigProvider, gsonProvider, eventBusProvider);
  }

  @Override
  public void injectMembers(StompService instance) {
    // The null target is rejected before any provider is read, so no dependency is built for it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Assignments run in this order; an exception from a later provider leaves the earlier fields
    // already set.
    instance.displayController = libraryConfigProvider.get();
    instance.gson = gsonProvider.get();
    instance.eventBus = eventBusProvider.get();
  }
}
