/*
 * Dagger module that builds a single OtsManager per component from the injected DataSyncManager
 * and Gson.
 */
package cloud.dorvitia.library.sync

import com.google.gson.Gson

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
internal class DataRepositoryModule {

    @Singleton
    @Provides
    fun provideOtsManager(dataSyncManager: DataSyncManager, gson: Gson): OtsManager {
        return OtsManager(dataSyncManager, gson)
    }
}
