/*
 * Stores the show option strings of each advertisement in "advertisements_show_options". A save
 * first deletes every row of the given advertisement ids and then inserts one row per option, so
 * the stored set matches the map.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource

class AdvertisementsShowOptionsDao(connectionSource: ConnectionSource) : BaseDaoImpl<AdvertisementsShowOptionsModel, String>(connectionSource, AdvertisementsShowOptionsModel::class.java) {

    @Synchronized
    fun saveAdvertisementsShowOptions(advertisementsShowOptions: Map<Long, List<String>?>) {
        // Clears all old rows for every key, including keys mapped to null. Such an advertisement
        // ends with no options.
        run {
            val deleteBuilder = deleteBuilder()
            deleteBuilder.where().`in`("advertisement_id", advertisementsShowOptions.keys)
            deleteBuilder.delete()
        }

        for ((advertisementId, options) in advertisementsShowOptions) {
            // A null list adds nothing. An option repeated in one list yields the same
            // "advertisement_id/option" key twice.
            options?.forEach {
                create(
                    AdvertisementsShowOptionsModel().also { model ->
                        model.advertisement_id = advertisementId
                        model.option = it
                    }
                )
            }
        }
    }
}
