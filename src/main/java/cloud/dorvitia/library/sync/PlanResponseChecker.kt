package cloud.dorvitia.library.sync

import cloud.dorvitia.library.api.data.MediaPlanResponse
import cloud.dorvitia.library.utils.PlanningLogger
import io.reactivex.functions.Predicate
import retrofit2.Response

internal class PlanResponseChecker(private val frameId: Long) : Predicate<Response<MediaPlanResponse>> {
    /**
     * Every response code is logged for this frameId, but only 2xx responses pass.
     */
    override fun test(response: Response<MediaPlanResponse>) = response.also {
        PlanningLogger.logPlanningResultCode(frameId, response.code())
    }.isSuccessful
}
