/*
 * Dagger module that builds one DataSyncManager from the DatabaseManager and
 * ISpatiaLiteConnection, which DbHelperOrmModule and SpatiaLiteModule supply in the same
 * component.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.commonapi.ISpatiaLiteConnection

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
internal class SqlRepositoryModule {

    @Provides
    @Singleton
    fun provideDataSyncManager(databaseManager: DatabaseManager, spatiaLiteConnection: ISpatiaLiteConnection): DataSyncManager {
        return DataSyncManager(databaseManager, spatiaLiteConnection)
    }

}
