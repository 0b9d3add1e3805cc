package cloud.dorvitia.library.sync;

import cloud.dorvitia.commonapi.IEventBus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for EventBusModule.provideEventBus(), kept by hand in the form Dagger generates
 * (there is no annotation processor).
 */
public final class EventBusModule_ProvideEventBusFactory implements Factory<IEventBus> {
  private final EventBusModule module;

  public EventBusModule_ProvideEventBusFactory(EventBusModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public IEventBus get() {
    return Preconditions.checkNotNull(module.provideEventBus(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IEventBus> create(EventBusModule module) {
    return new EventBusModule_ProvideEventBusFactory(module);
  }
}
