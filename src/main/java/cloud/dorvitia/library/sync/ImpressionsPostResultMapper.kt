/*
 * After an impression post, pairs the HTTP response with the models from the batch pair given at
 * construction and drops the built Impression payloads. The result handler then knows which models
 * the response covers.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.library.api.data.Impression
import cloud.dorvitia.library.model.ImpressionModel
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import okhttp3.ResponseBody
import retrofit2.Response

internal class ImpressionsPostResultMapper(private val pair: Pair<List<Impression>, List<ImpressionModel>>) :
    Function<Response<ResponseBody>, ObservableSource<Pair<Response<ResponseBody>, List<ImpressionModel>>>> {

    override fun apply(posted: Response<ResponseBody>): ObservableSource<Pair<Response<ResponseBody>, List<ImpressionModel>>> =
        Observable.just(Pair(posted, pair.second))
}
