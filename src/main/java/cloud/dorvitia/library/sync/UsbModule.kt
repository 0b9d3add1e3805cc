/*
 * Dagger module that gives the graph the IUsbManager passed to its constructor, as a singleton.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.commonapi.usb.IUsbManager
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class UsbModule(private val usbManager: IUsbManager) {

    @Provides
    @Singleton
    fun provideUsbManager(): IUsbManager {
        return usbManager
    }
}
