/*
 * The final consumer of an impression upload. On HTTP 204 it sends an event with the current
 * formatted time and marks the batch's impressions and their web variables as uploaded. Any other
 * code is logged with its error body, and the models stay unmarked.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.commonapi.LoadImpressionsToServer
import cloud.dorvitia.library.model.ImpressionModel
import io.reactivex.functions.Consumer
import okhttp3.ResponseBody
import retrofit2.Response
import java.util.Date

internal class UploadResultHandler(private val displayManager: DisplayManager) :
    Consumer<Pair<Response<ResponseBody>, List<ImpressionModel>>> {

    override fun accept(pair: Pair<Response<ResponseBody>, List<ImpressionModel>>) {
        val (response, impressions) = pair
        when (response.code()) {
            // Only 204 counts as success; even a 200 takes the error branch.
            204 -> {
                displayManager.sendEvent(LoadImpressionsToServer(displayManager.dateFormat.format(Date())))
                displayManager.databaseManager.impressionDao.setUploadedForImpressions(impressions)
                displayManager.databaseManager.webVariablesDao.setUploadedForWebVariables(impressions)
            }
            else -> {
                displayManager.logger.error(
                    "Upload impressions result code {} error {}",
                    response.code(),
                    response.errorBody()?.string()
                )
            }
        }
        // Cleared after either branch, so that another impression upload may start.
        displayManager.impressionUploadRunning.set(false)
    }
}
