/*
 * Turns a recommendation-service response for one frame into a list of (duration, advertisement)
 * pairs, plus the response body. On 200 with proposals, each proposed id is looked up in the local
 * database and tagged as programmatic. On 200 with no proposals, a random plug advertisement is
 * used if one exists. Any other code yields either the fallback advertisement or an empty list,
 * with a null body.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.library.api.data.RecommendationAdvList
import cloud.dorvitia.library.model.FrameAdvertisementModel
import cloud.dorvitia.library.model.ImpressionType
import io.reactivex.Observable
import io.reactivex.functions.Function
import retrofit2.Response
import java.util.Random

internal class RecommendationLoader(
    private val displayManager: DisplayManager,
    private val frameId: Long,
    private val duration: Long,
    private val advertisementId: Long,
    private val useFallback: Boolean
) : Function<Response<RecommendationAdvList>, Observable<Pair<List<Pair<Long, FrameAdvertisementModel?>>, RecommendationAdvList?>>> {

    override fun apply(recommendationResponse: Response<RecommendationAdvList>):
            Observable<Pair<List<Pair<Long, FrameAdvertisementModel?>>, RecommendationAdvList?>> {
        displayManager.logger.debug("recommendation System Advertisement response status code = {}", recommendationResponse.code())

        return when (recommendationResponse.code()) {
            200 -> {
                val advListResp = recommendationResponse.body()!!
                displayManager.logger.debug("Recommendation adv body {}", advListResp)
                val advProposal = advListResp.medias

                // An empty medias list returns early, so the code after this block always has at
                // least one proposal.
                if (advProposal.isEmpty()) {
                    //no recommendations: fall back to a random plug advertisement, if there is one
                    val result: Observable<Pair<List<Pair<Long, FrameAdvertisementModel?>>, RecommendationAdvList?>> = Observable.just(
                        Pair(listOf<Pair<Long, FrameAdvertisementModel?>>(), advListResp))

                    // Plugs are queried with the same frameId and duration. If there is no plug
                    // campaign or no matching plug ad, the empty list is emitted together with the
                    // body.
                    val plugCampaign = displayManager.databaseManager.campaignsDao.loadPlugCampaign()
                    return if (plugCampaign != null) {
                        val plugAdList = displayManager.databaseManager.frameAdvertisementDao.getPlugAdvertisementsList(frameId, plugCampaign.id, duration)
                        if (plugAdList.isNotEmpty()) {
                            // Picks one plug uniformly at random: with 3 plugs, nextInt(3) gives
                            // an index from 0 to 2. The pair uses the requested duration, not the
                            // plug's own length.
                            Observable.just(Pair(listOf(Pair(duration, plugAdList[Random().nextInt(plugAdList.size)])), advListResp))
                        } else {
                            displayManager.logger.debug("Skip plugs list")
                            result
                        }
                    } else {
                        result
                    }
                }
                // Results follow the order of medias. Ids missing from the local database are
                // logged and skipped, and do not fail the batch.
                val recommendedAdvertisements = ArrayList<Pair<Long, FrameAdvertisementModel?>>()
                advProposal.forEach { adv ->
                    val advWithMeta = displayManager.databaseManager.frameAdvertisementDao.getFrameAdvertisementWithMetaDataById(adv.advertisementId, frameId)
                    if (advWithMeta == null) {
                        displayManager.logger.debug("recommendation with id {} not found in local DB", adv.advertisementId)
                    }
                    // The loaded model is changed in place with metadata from this response. Its
                    // pair uses the ad's own durationInMsc.
                    advWithMeta?.run {
                        counts = adv.counts
                        reqId = advListResp.reqId
                        impressionType = ImpressionType.programmatic
                        recommendationType = advListResp.type
                        vdoohTranslationId = advListResp.additionalInfo?.vdoohTranslationId
                        // programmaticId takes this loader's advertisementId, the same id that is
                        // used for the fallback lookup below.
                        programmaticId = this@RecommendationLoader.advertisementId
                        recommendedAdvertisements.add(Pair(durationInMsc, this))
                    }
                }
                // When none of the proposals exist locally, this path still returns a non-empty
                // list.
                if (recommendedAdvertisements.isEmpty()) {
                    //list of advertisement that we haven't in local DB
                    displayManager.logger.debug(
                        "In local DB not found  recommendation adv list {} . Paste black screen for {} sec", advProposal, duration)
                    // The single pair has the requested duration and no advertisement; the log
                    // above describes it as a black screen.
                    recommendedAdvertisements.add(Pair(duration, null))
                }
                return Observable.just(Pair(recommendedAdvertisements, advListResp))
            }
            else -> {
                // On a non-200 response with useFallback, the lookup may still return null, which
                // gives a pair with no advertisement. Without useFallback the list is empty. The
                // body is null in both cases.
                if (useFallback) {
                    val fallbackAdvertisement = displayManager.databaseManager.frameAdvertisementDao.getFrameAdvertisementWithMetaDataById(advertisementId, frameId)
                    Observable.just(Pair(listOf(Pair(duration, fallbackAdvertisement)), null))
                } else Observable.just(Pair(listOf(), null))
            }
        }
    }
}
