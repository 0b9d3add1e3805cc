/*
 * Keeps one MediaSyncTask per media id in step with the media list that DataSyncManager returns.
 * startSync creates a task for each listed media on an io thread, then starts a check every 50
 * seconds. Each check compares that list with the task map: it stops and drops tasks for ids that
 * are gone, restarts tasks whose model changed, and creates tasks for new ids. After each check,
 * expired local files are deleted. Once stop sets the stopped flag, startMediaSync creates no new
 * tasks.
 */
package cloud.dorvitia.library.ftp

import cloud.dorvitia.library.core.DisplayController
import cloud.dorvitia.library.model.MediaModel
import cloud.dorvitia.library.sync.DataSyncManager
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import org.slf4j.LoggerFactory
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class MediaSync(
    private val dataSyncManager: DataSyncManager,
    private val okHttpClient: OkHttpClient,
    private val displayController: DisplayController
) {

    companion object {
        private val logger = LoggerFactory.getLogger(this::class.java)
    }

    private var checkDisposable: Disposable? = null
    /**
     * Keyed by media id. The startup pass and the check pass both write it from io threads, but
     * only startMediaSync holds the lock, so the map has to be concurrent.
     */
    private val tasks = ConcurrentHashMap<String, MediaSyncTask>()
    /**
     * Set only by stop and never reset, so a stopped instance cannot be restarted.
     */
    private var stopped = false

    fun startSync() {
        logger.trace("Starting sync media")
        // The Disposable of this one-off pass is not kept, so stop cannot cancel it; the stopped
        // flag is what keeps it from adding tasks.
        Observable
            .fromCallable {
                dataSyncManager.getAllMedia().forEach {
                    startMediaSync(it)
                }
            }
            .subscribeOn(Schedulers.io())
            .subscribe(SyncStartedLogger, SyncStartErrorLogger)

        // Starts right away without waiting for the initial pass. Its first tick comes 50 seconds
        // later.
        startPeriodicCheck()
    }

    private fun startPeriodicCheck() {
        // Interval ticks at 50 s, 100 s and so on. Each tick maps to one Unit emitted by the
        // callable below.
        checkDisposable = Observable
            .interval(50, 50, TimeUnit.SECONDS, Schedulers.io())
            .flatMap {
                Observable.fromCallable {
                    logger.trace("Checking actual media list")
                    val actualMediaModels = dataSyncManager.getAllMedia()

                    // An empty list stops and removes every task and marks all of their ids for
                    // file deletion.
                    if (actualMediaModels.isEmpty()) {
                        // A copy, so removing entries from tasks does not change the set being
                        // iterated.
                        val mediaKeys = tasks.keys.toMutableSet()
                        mediaKeys.forEach {
                            tasks[it]?.stopSync()
                            tasks.remove(it)
                        }

                        dataSyncManager.markMediaFilesToDelete(mediaKeys)
                        return@fromCallable
                    }

                    val actualMediaModelKeys = actualMediaModels.map { it.id }

                    // A live view of the map's keys. The two copies below are what get changed.
                    // Example: tasks {a, b} and list {b, c} give delete {a}, add {c} and update
                    // {b}.
                    val mediaKeys = tasks.keys
                    val mediaToDelete = mediaKeys.toMutableSet()
                    val mediaToAdd = actualMediaModelKeys.toMutableSet()

                    mediaToDelete.removeAll(actualMediaModelKeys)
                    mediaToAdd.removeAll(mediaKeys)

                    val mediaModelsToUpdate = actualMediaModels.filter {
                        !mediaToAdd.contains(it.id)
                    }

                    mediaModelsToUpdate.forEach {media ->
                        val existedModel = tasks[media.id]?.mediaModel

                        // A task is restarted only when customEquals reports a change.
                        // existedModel is null if the id has no task by now.
                        if (existedModel != null && !existedModel.customEquals(media)) {
                            logger.debug("Change media {} to {}", existedModel, media)

                            tasks[media.id]?.stopSync()
                            tasks.remove(media.id)

                            startMediaSync(media)
                        }
                    }

                    mediaToDelete.forEach {
                        logger.trace("Delete media with id {}", it)
                        tasks[it]?.stopSync()
                        tasks.remove(it)

                        val files = dataSyncManager.getFilesByMediaId(it)

                        files.forEach { }
                    }

                    // Runs even when mediaToDelete is empty.
                    dataSyncManager.markMediaFilesToDelete(mediaToDelete)

                    mediaToAdd.forEach {
                        logger.debug("Add media with id {}", it)
                        // Looks up the model for the id. The null check only skips an id that has
                        // no match.
                        val media = actualMediaModels.firstOrNull { mediaModel -> mediaModel.id == it }
                        if (media != null) {
                            startMediaSync(media)
                        }
                    }
                }
            }
            .doOnNext {
                // A failure here is logged and swallowed, so it never triggers the retry below.
                try {
                    removeOldFiles()
                } catch (ex: Exception) {
                    logger.error("Error occurred during removing old media files", ex)
                }
            }
            .doOnError(SyncCheckErrorLogger)
            .retry()
            .subscribe(SyncCheckSuccessLogger, ActualListErrorLogger)
    }

    private fun removeOldFiles() {
        val offset = displayController.getFilesKeepAliveMillis()

        // A keep-alive of zero or less turns file removal off.
        if (offset <= 0) {
            return
        }

        val filesToDelete = dataSyncManager.loadFilesToDelete(offset)

        if (filesToDelete.isNotEmpty()) {
            var filesSizeToFree = 0L
            logger.trace("Next files will be removed: {}", filesToDelete.map { it.localPath })

            // Counts only files whose delete returned true, so wasDeleted can be below
            // filesToDelete.size. The size is added before the delete, so a failed delete is still
            // counted in filesSizeToFree.
            val wasDeleted = filesToDelete
                .count { fileModel ->
                    val file = File(fileModel.localPath)

                    if (file.exists()) {
                        filesSizeToFree += file.length()
                        file.delete()
                    } else {
                        false
                    }
                }

            logger.trace("{} files was removed. Expected {}. {} bytes was freed.", wasDeleted, filesToDelete.size, filesSizeToFree)

            // Records are removed for files gone from disk, including those already missing. A file
            // that failed to delete keeps its record, so a later check tries again.
            dataSyncManager.deleteFilesByIds(filesToDelete.filter { !File(it.localPath).exists() }.map { it.id })
        } else {
            logger.trace("Files to remove wasn't found")
        }
    }

    /**
     * Shares one monitor with stop. Once stop has returned, any pass still running sees stopped
     * and returns.
     */
    @Synchronized
    private fun startMediaSync(model: MediaModel) {
        // After stop, the start and check passes still running on io threads start no new task.
        if (stopped) return
        logger.debug("Start sync media with id for frame {}", model.id)
        val mediaSync = MediaSyncTask(
            model,
            dataSyncManager,
            okHttpClient,
            displayController
        )
        tasks[model.id] = mediaSync
    }

    @Synchronized
    fun stop() {
        stopped = true
        checkDisposable?.dispose()
        checkDisposable = null
        // Tasks are stopped but stay in the map.
        tasks.values.forEach {
            it.stopSync()
        }
    }

    /**
     * Stateless singletons passed as subscribe callbacks. They only log the outcome of each
     * stream.
     */
    private object SyncStartedLogger : Consumer<Unit> {
        override fun accept(it: Unit) {
            MediaSync.logger.trace("Media sync started")
        }
    }

    private object SyncStartErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            MediaSync.logger.error("Could not start media sync", throwable)
        }
    }

    private object SyncCheckSuccessLogger : Consumer<Unit> {
        override fun accept(it: Unit) {
            MediaSync.logger.trace("Checking actual media list successfully complete")
        }
    }

    private object ActualListErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            MediaSync.logger.error("Unable to check actual media list", throwable)
        }
    }

    private object SyncCheckErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            MediaSync.logger.error("Could not sync check actual media list", throwable)
        }
    }

}
