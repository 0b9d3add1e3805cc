/*
 * Dagger module that exposes only the spatial connection of the supplied database connection, so
 * dependents get an ISpatiaLiteConnection without the wider connection.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.commonapi.IDbConnection
import cloud.dorvitia.commonapi.ISpatiaLiteConnection

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
internal class SpatiaLiteModule(private val dbConnection: IDbConnection) {

    @Provides
    @Singleton
    fun provideSpatiaLiteConnection(): ISpatiaLiteConnection {
        return dbConnection.spatialDbConnection
    }

}
