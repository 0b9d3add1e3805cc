/*
 * Dagger component, scoped as a singleton, that builds one object graph from the listed sync
 * modules. It injects dependencies into five service and factory classes.
 */
package cloud.dorvitia.library

import cloud.dorvitia.library.sync.DataRepositoryModule
import cloud.dorvitia.library.sync.DbHelperOrmModule
import cloud.dorvitia.library.sync.DisplayControllerModule
import cloud.dorvitia.library.sync.EventBusModule
import cloud.dorvitia.library.sync.GsonModule
import cloud.dorvitia.library.sync.SpatiaLiteModule
import cloud.dorvitia.library.sync.SqlRepositoryModule
import cloud.dorvitia.library.sync.UsbModule
import cloud.dorvitia.library.sync.UsbUpdateManagerModule

import dagger.Component

import javax.inject.Singleton

@Component(modules = arrayOf(DisplayControllerModule::class, DbHelperOrmModule::class, GsonModule::class, EventBusModule::class, SpatiaLiteModule::class, DataRepositoryModule::class, UsbModule::class, UsbUpdateManagerModule::class, SqlRepositoryModule::class))
@Singleton
interface AppComponent {
	/**
	 * Each inject overload must run on an instance before its injected members are used. Dagger
	 * chooses the overload by argument type.
	 */
	fun inject(stompService: StompService)

	fun inject(syncService: SyncService)

	fun inject(libraryFactory: LibraryFactory)

	fun inject(recordService: RecordService)

	fun inject(downloadService: DownloadService)
}
