/*
 * An RxJava mapping step that pairs each advertisement response with the id list fixed at
 * construction, so later steps receive the ids together with the response.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.library.api.data.AdvertisementsNew
import io.reactivex.functions.Function
import retrofit2.Response

internal class AdvertisementLoadMapper(private val ids: List<Long>) :
    Function<Response<AdvertisementsNew>, Pair<Response<AdvertisementsNew>, List<Long>>> {
    override fun apply(t: Response<AdvertisementsNew>) = Pair(t, ids)
}
