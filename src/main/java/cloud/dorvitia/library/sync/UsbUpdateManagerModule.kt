/*
 * Dagger module that provides one UsbUpdateManager per singleton-scoped component. It builds the
 * manager from the display controller, Gson, DataSyncManager and event bus, all resolved from the
 * same graph.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.commonapi.IEventBus
import cloud.dorvitia.library.core.DisplayController

import com.google.gson.Gson

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class UsbUpdateManagerModule {

    @Singleton
    @Provides
    fun provideUsbUpdateManager(
        displayController: DisplayController,
        gson: Gson,
        dataSyncManager: DataSyncManager,
        eventBus: IEventBus
    ): UsbUpdateManager {
        return UsbUpdateManager(displayController, gson, dataSyncManager, eventBus)
    }
}
