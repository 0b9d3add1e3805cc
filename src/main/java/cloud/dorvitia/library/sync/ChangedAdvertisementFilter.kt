/*
 * A predicate that keeps advertisements that are either missing from the local check map or whose
 * lastChanged differs from the stored value.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.library.AdvertisementCheckData
import cloud.dorvitia.library.api.data.AdvertisementsControlFields

internal class ChangedAdvertisementFilter(
    private val checks: Map<Long, AdvertisementCheckData>
) : (AdvertisementsControlFields) -> Boolean {

    override fun invoke(fields: AdvertisementsControlFields): Boolean {
        val fromCheckModel = checks[fields.id]
        return fromCheckModel == null || fromCheckModel.lastChanged != fields.lastChanged
    }
}
