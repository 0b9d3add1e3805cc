/*
 * Dagger module that hands the event bus passed at construction to the graph as a singleton.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.commonapi.IEventBus

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
internal class EventBusModule(private val iEventBus: IEventBus) {

    @Singleton
    @Provides
    fun provideEventBus(): IEventBus {
        return iEventBus
    }

}
