/*
 * Runs background syncing for the display library. On creation it injects its dependencies and
 * publishes the stored update time and advertisement count on the event bus. It then schedules
 * recurring server work on one Timer thread and starts a retried Rx chain that loads the playlist,
 * then the display config and frames, then the schedule, resuming playback at the end. onDestroy
 * depends on onCreate having created the lateinit timer, and it stops both the timer and the
 * chain.
 */
package cloud.dorvitia.library

import cloud.dorvitia.commonapi.AdvertisementCountResult
import cloud.dorvitia.commonapi.ConfigChange
import cloud.dorvitia.commonapi.Event
import cloud.dorvitia.commonapi.ICustomService
import cloud.dorvitia.commonapi.IEventBus
import cloud.dorvitia.commonapi.UpdateAdvertisementTime
import cloud.dorvitia.library.api.data.LastSyncAck
import cloud.dorvitia.library.core.DisplayController
import cloud.dorvitia.library.retry.RetryHandler
import io.reactivex.disposables.Disposable
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit.HOURS
import java.util.concurrent.TimeUnit.MINUTES
import java.util.concurrent.TimeUnit.SECONDS
import javax.inject.Inject

class SyncService : ICustomService {
    val logger: Logger = LoggerFactory.getLogger(javaClass)

    @Inject
    lateinit var displayController: DisplayController

    @Inject
    lateinit var eventBus: IEventBus
    private lateinit var timer: Timer
    private var loadSubscription: Disposable? = null
    override var isRunning: Boolean = false

    override fun onCreate() {
        // Injection must come first because every later step reads the lateinit displayController
        // and eventBus, which throw if read before they are set.
        LibraryFactory.component().inject(this)
        logger.debug("SyncService onCreate")
        timer = Timer("timer")
        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {
                logger.debug("Updating advertisement from server...")
                // The count is read and sent before the load call is made, so it reflects the
                // advertisements held before this refresh.
                eventBus.sendEvent(AdvertisementCountResult(displayController.getAdvertisementsCount()))
                displayController.loadAdvertisementsOfServer()
            }
        }

        eventBus.sendEvent(UpdateAdvertisementTime(displayController.getAdvertisementUpdateTime()))
        eventBus.sendEvent(AdvertisementCountResult(displayController.getAdvertisementsCount()))

        timer.schedule(object : TimerTask() {
            override fun run() {
                displayController.pingServer()
            }
        }, SECONDS.toMillis(1), MINUTES.toMillis(1))

        // This task and uploadImpressions share a 50 s period, with this one starting one second
        // earlier.
        timer.schedule(timerTask, SECONDS.toMillis(2), SECONDS.toMillis(50))
        timer.schedule(object : TimerTask() {
            override fun run() {
                displayController.uploadImpressions()
            }
        }, SECONDS.toMillis(3), SECONDS.toMillis(50))

        timer.schedule(object : TimerTask() {
            override fun run() {
                displayController.checkLibraryUpdate()
            }
        }, SECONDS.toMillis(10), MINUTES.toMillis(30))

        timer.schedule(object : TimerTask() {
            override fun run() {
                displayController.startMediaDownloads()
            }
        }, 0, MINUTES.toMillis(5))

        timer.schedule(object : TimerTask() {
            override fun run() {
                displayController.deleteUploadedImpressions()
            }
        }, SECONDS.toMillis(10), HOURS.toMillis(12))

        // A period of 15000 ms gives one report every 15 seconds, starting immediately.
        timer.schedule(object : TimerTask() {
            override fun run() {
                displayController.sendDownloadStatuses()
            }
        }, 0, 15000)

        timer.schedule(object : TimerTask() {
            override fun run() {
                displayController.loadReserveCotPlaylist()
            }
        }, 0, MINUTES.toMillis(10))

        val fromStoredState = true
        val maxRetries = 2
        val retryDelayMillis = 10000

        displayController.buildLastSyncAck(LastSyncAck(), fromStoredState)

        // Each stage starts only after the previous one emits, so the config is requested only
        // once the playlist response arrives.
        loadSubscription = displayController.loadPlaylist().flatMap {
            logger.debug("loadPlaylist code={}", it.code())

            displayController.loadDisplayConfigAndFrames()
        }.flatMap { data ->
            if (data.third == 200) {
                eventBus.sendEvent(ConfigChange(data.first, data.second))
            }
            displayController.loadSchedule()
        }.doOnError {
            logger.error("loadPlaylist error", it)
        }.retryWhen(
            // keep retrying without limit while there are no frames to show yet
            if (displayController.frames.isEmpty()) {
                RetryHandler(retryDelayMillis = retryDelayMillis, infinitely = true)
            } else {
                RetryHandler(maxRetries, retryDelayMillis)
            }
        ).subscribe({
            logger.debug("loadSchedule code={}", it.code())

            // Playback resumes in both the success and the final error handler, so a failed load
            // does not leave the display paused.
            displayController.resumePlayback()
        }, {
            logger.error("unable load playlist and scheduleTask", it)
            displayController.resumePlayback()
        })

        displayController.loadCampaignsLimit()
        isRunning = true
    }

    /**
     * Incoming events are ignored by this service.
     */
    override fun onEvent(event: Event) {
    }

    override fun onDestroy() {
        // Cancelling stops every scheduled task, and purge then drops them from the queue; a
        // cancelled Timer cannot be reused, so the next onCreate builds a new one.
        timer.cancel()
        timer.purge()
        // Disposing stops the load chain, including any pending retry.
        loadSubscription?.dispose()
        isRunning = false
    }
}
