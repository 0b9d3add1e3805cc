/*
 * Downloads the media named in DownloadFile events into "files" under the library root, reports
 * progress, and registers the result with displayController. onCreate must run first, because it
 * injects dependencies and creates the single-thread executor whose scheduler each FileDownloader
 * uses. onDestroy clears pending downloads and shuts that executor down. Each download is retried
 * through RetryHandler with a 10000 ms delay and its infinitely flag set. Finished files are
 * checked by length before registration, and interactive media is unzipped into a directory named
 * after the base name.
 */
package cloud.dorvitia.library

import cloud.dorvitia.commonapi.DownloadFile
import cloud.dorvitia.commonapi.Event
import cloud.dorvitia.commonapi.ICustomService
import cloud.dorvitia.commonapi.constants.AdvertisementType
import cloud.dorvitia.library.core.DisplayController
import cloud.dorvitia.library.retry.RetryHandler
import cloud.dorvitia.library.sync.DataSyncManager
import cloud.dorvitia.library.utils.FileUtils
import cloud.dorvitia.library.utils.ProxyHelper
import cloud.dorvitia.utils.FileDownloader

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.inject.Inject

import okhttp3.HttpUrl

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DownloadService : ICustomService {
    @Inject
    lateinit var displayController: DisplayController
    @Inject lateinit var dataSyncManager: DataSyncManager

    private lateinit var executor: ExecutorService
    private val downloads = CompositeDisposable()
    override var isRunning: Boolean = false

    val logger: Logger = LoggerFactory.getLogger(javaClass)

    override fun onCreate() {
        LibraryFactory.component().inject(this)
        executor = Executors.newSingleThreadExecutor()
        logger.debug("Create download Service")
        isRunning = true
    }

    override fun onDestroy() {
        downloads.clear()
        executor.shutdownNow()
        isRunning = false
    }

    /**
     * Only exceptions thrown while setting up a download are caught here. Failures inside the
     * stream go to the subscribe error handler.
     */
    override fun onEvent(event: Event) {
        try {
            if (event is DownloadFile) {
                downloadFile(event)
            }
        } catch (e: Exception) {
            logger.error("Failed to handle event {}:", event, e)
        }
    }

    private fun downloadFile(event: DownloadFile) {
        val url = event.url
        val basename = url.decodedBaseName()
        // The token is parsed as a base URL, and the event's url is appended to it as
        // already-encoded path segments.
        val downloadUrl =
            HttpUrl.parse(displayController.getToken())!!.newBuilder().addEncodedPathSegments(url).build().toString()

        val baseUrl = URL(downloadUrl)
        val filesDir = File(LibraryFactory.rootDirectory, "files")
        if (!filesDir.exists()) {
            filesDir.mkdirs()
        }
        // The name is the decoded base name plus the extension taken from the full download URL.
        val file = File(filesDir, "${basename}${downloadUrl.extensionWithDot()}")
        logger.debug("Downloading media {} from {} to {}", basename, downloadUrl, file)
        if (file.exists()) {
            logger.warn("Deleting existing file for media {}", basename)
            // The old file is renamed before deletion, so the target path is freed even if the
            // delete itself fails.
            val deleteFile = File("${file.absolutePath}delete")
            file.renameTo(deleteFile)
            deleteFile.delete()
        }

        val proxy = ProxyHelper.createProxy()
        val authenticator = ProxyHelper.createProxyAuthenticator()
        // The downloader's base is the full URL plus "/", and baseUrl.path is passed as the path
        // to fetch.
        val downloader = FileDownloader("$baseUrl/", proxy, authenticator,
            Schedulers.computation(), Schedulers.from(executor))
        downloads.add(downloader.download(baseUrl.path, file, { percent ->
            if (percent % 2 == 0) {
                displayController.downloadFile(file.name, downloader.contentLength, event, percent)
            }
        })
            .doOnError { logger.error("Retry download media {}: previous attempt failed with error ", basename, it) }
            .retryWhen(RetryHandler(retryDelayMillis = 10000, infinitely = true))
            .subscribe({ f ->
                val fileMeta = downloader.expectedFileLength(file.name)
                val contentLength = downloader.contentLength
                val fileLength = f.length()
                if (fileMeta != null) {
                    if (fileMeta > 0 && fileMeta != fileLength) {
                        displayController.removeDownloadingMediaInQueue(url)
                        logger.warn("Ignoring downloaded media {} due to the length mismatch (expected={}, actual={})", basename, fileMeta, fileLength)
                        return@subscribe
                    }
                } else if (contentLength > 0 && contentLength > fileLength) {
                    displayController.removeDownloadingMediaInQueue(url)
                    logger.warn("Ignoring downloaded media {} due to the content-length mismatch (contentLength={}, actual={})", basename, contentLength, fileLength)
                    return@subscribe
                }
                // This check runs even when the length checks pass, since a zero or missing
                // expected length lets an empty file through.
                if (fileLength == 0L) {
                    displayController.removeDownloadingMediaInQueue(url)
                    logger.warn("Ignoring downloaded empty media {} (length={})", basename, fileLength)
                    return@subscribe
                }
                if (event.type == AdvertisementType.INTERACTIVE.type) {
                    val directory = File(filesDir, basename)
                    directory.exists()
                    directory.mkdirs()
                    // The first element of the pair is the success flag, and it is passed on to
                    // registerMedia.
                    val unzipPair = FileUtils.unzip(f, directory)
                    val result = unzipPair.first;
                    if (result) {
                        // If no index.html is found, the extraction directory is registered
                        // instead, URL-decoded like the index path.
                        val urlIndexHtml = FileUtils.findIndexHtml(directory) ?: directory.absolutePath
                        val filePath = URLDecoder.decode(urlIndexHtml, "UTF-8")
                        logger.debug("Unzip downloaded media {} from {} to {}", basename, f, directory)
                        displayController.registerMedia(url, filePath, result, fileLength)
                    } else {
                        // A failed unzip is still registered, flagged false, and the media
                        // downloads are started again.
                        displayController.registerMedia(url, directory.absolutePath, result, fileLength)
                        displayController.startMediaDownloads()
                    }

                } else {
                    displayController.registerMedia(url, f.absolutePath, true, fileLength)
                }
            }, {
                // Reached only if the retry handler stops resubscribing.
                logger.error("Failed to download media {} ", basename, it)
            }))
    }
}
