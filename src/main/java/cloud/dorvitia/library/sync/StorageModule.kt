package cloud.dorvitia.library.sync

import cloud.dorvitia.commonapi.IEventBus
import cloud.dorvitia.commonapi.ISpatiaLiteConnection
import cloud.dorvitia.library.core.DisplayController
import dagger.Module
import dagger.Provides
import java.io.File
import javax.inject.Singleton

@Module
class StorageModule(private val settingDir: String) {

    @Provides
    @Singleton
    fun provideLibraryStorage(
        eventBus: IEventBus,
        dbHelperOrm: DatabaseManager,
        spatialDbProvider: ISpatiaLiteConnection,
        sqlRepository: DataSyncManager,
        otsMetricResolver: OtsManager
    ): DisplayController {
        return DisplayManager(
            eventBus,
            dbHelperOrm,
            spatialDbProvider,
            File(settingDir),
            sqlRepository,
            otsMetricResolver
        )
    }
}
