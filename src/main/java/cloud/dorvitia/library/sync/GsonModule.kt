/*
 * Dagger module supplying one default-configured Gson, shared across its component as a singleton.
 */
package cloud.dorvitia.library.sync

import com.google.gson.Gson

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
internal class GsonModule {

    @Provides
    @Singleton
    fun provideGson(): Gson {
        return Gson()
    }

}
