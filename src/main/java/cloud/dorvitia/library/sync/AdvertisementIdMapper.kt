/*
 * Extracts the advertisement id from control fields as a plain Kotlin function, so it can be
 * passed straight to collection operators.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.library.api.data.AdvertisementsControlFields

internal object AdvertisementIdMapper : (AdvertisementsControlFields) -> Long {
    override fun invoke(fields: AdvertisementsControlFields): Long = fields.id
}
