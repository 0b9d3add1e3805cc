/*
 * Dagger module that keeps a database connection and version path, from which it builds one
 * DatabaseManager on the connection's ORM side.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.commonapi.IDbConnection

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
internal class DbHelperOrmModule(private val connection: IDbConnection, private val dbVersionPath: String) {

    @Singleton
    @Provides
    fun provideDbHelperOrm(): DatabaseManager {
        return DatabaseManager(connection.ormDbConnection, dbVersionPath)
    }

}
