package cloud.dorvitia.library.sync;

import cloud.dorvitia.commonapi.usb.IUsbManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for UsbModule.provideUsbManager(), kept by hand in the form Dagger generates
 * (there is no annotation processor).
 */
public final class UsbModule_ProvideUsbManagerFactory implements Factory<IUsbManager> {
  private final UsbModule module;

  public UsbModule_ProvideUsbManagerFactory(UsbModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public IUsbManager get() {
    return Preconditions.checkNotNull(module.provideUsbManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IUsbManager> create(UsbModule module) {
    return new UsbModule_ProvideUsbManagerFactory(module);
  }
}
