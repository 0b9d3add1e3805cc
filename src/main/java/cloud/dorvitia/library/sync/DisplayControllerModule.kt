/*
 * Supplies the DisplayController binding to Dagger by building a DisplayManager from the injected
 * event bus, database manager, spatial connection, sync manager and OTS manager, plus the settings
 * directory path given when the module is constructed.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.commonapi.IEventBus
import cloud.dorvitia.commonapi.ISpatiaLiteConnection
import cloud.dorvitia.library.core.DisplayController
import dagger.Module
import dagger.Provides
import java.io.File
import javax.inject.Singleton

@Module
class DisplayControllerModule(private val settingDir: String) {

    @Provides
    @Singleton
    fun provideDisplayController(
        eventBus: IEventBus,
        databaseManager: DatabaseManager,
        spatialDbProvider: ISpatiaLiteConnection,
        dataSyncManager: DataSyncManager,
        otsManager: OtsManager
    ): DisplayController {
        return DisplayManager(
            eventBus,
            databaseManager,
            spatialDbProvider,
            File(settingDir),
            dataSyncManager,
            otsManager
        )
    }
}
