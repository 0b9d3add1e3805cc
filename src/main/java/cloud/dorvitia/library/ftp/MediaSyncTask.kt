/*
 * Keeps a local folder in step with one media source by polling it: an FTP directory tree is
 * mirrored file by file, while an HTTP(S) URL is fetched as a single file. Construction resolves
 * display placeholders in the media URL and starts an RxJava interval whose ticks run one sync
 * pass on the IO scheduler, guarded by the syncNow flag. stopSync disposes that chain and drops
 * the FTP connection. Each FTP pass compares the server listing with the records from
 * DataSyncManager, downloads new and changed files, marks files that left the server for deletion
 * and saves the records. In atomic mode files land in a staging folder and are moved into place at
 * the end of the pass; in progressive mode each file is written under a temporary name beside its
 * target and renamed over it as soon as it arrives.
 */
package cloud.dorvitia.library.ftp

import cloud.dorvitia.library.core.DisplayController
import cloud.dorvitia.library.model.FileModel
import cloud.dorvitia.library.model.MediaModel
import cloud.dorvitia.library.model.SyncType
import cloud.dorvitia.library.sync.DataSyncManager
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URI
import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Okio
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPFile
import org.slf4j.LoggerFactory
import org.slf4j.MDC

/**
 * One instance serves one MediaModel and owns a single FTPClient, reused across passes and shared
 * by every listing and download helper below, so they all depend on the server's current working
 * directory.
 */
class MediaSyncTask(
    val mediaModel: MediaModel,
    private val dataSyncManager: DataSyncManager,
    private val okHttpClient: OkHttpClient,
    private val displayController: DisplayController
) {

    /**
     * Active polling chain; each start method disposes the previous one before replacing it, and
     * stopSync clears it.
     */
    private var syncSubscription: Disposable? = null
    /**
     * Set while a pass runs; the interval filter drops ticks while it is true, and the early
     * returns, the normal end of a pass and both error handlers reset it to false.
     */
    private var syncNow = false
    /**
     * One connection per task, kept open between passes and reopened when a pass finds it
     * disconnected, for example after the error handler has dropped it.
     */
    private val ftpClient = FTPClient()

    init {
        // Syncing begins as soon as the object is built, so every constructor argument must be
        // ready for use at that point.
        startSync()
    }

    private fun startSync() {
        // A URL with an unresolvable placeholder or bad syntax yields null, and then no polling
        // starts at all; schemes other than ftp, http and https are likewise ignored.
        val parsedUrl = resolvePlaceholders(mediaModel.url) ?: return
        when (parsedUrl.scheme) {
            "ftp" -> {
                startFtpSync(parsedUrl)
            }
            "http", "https" -> {
                startHttpSync(parsedUrl)
            }
        }
    }

    private fun startFtpSync(parsedUrl: URI) {
        syncSubscription?.dispose()
        // First tick after 10 seconds, then one every 50 seconds, on the IO scheduler.
        syncSubscription = Observable.interval(10, 50, TimeUnit.SECONDS, Schedulers.io())
            .filter {
                logger.debug("Ftp Sync media ${mediaModel.id} syncNow=$syncNow")
                // Ticks that arrive while the previous pass is still marked running are dropped
                // rather than queued.
                !syncNow
            }
            .flatMap {
                Observable.fromCallable {
                    syncNow = true
                    try {
                        // Tags every log line of this pass on this thread with the media id; the
                        // finally block removes the tag even when the pass throws.
                        MDC.put("Media", "${mediaModel.id}")
                        // Without a path the media has no local location yet, so the pass ends
                        // quietly and the next tick tries again.
                        val destinationFolderPath = dataSyncManager.getMediaFilePath(mediaModel.id)
                        if (destinationFolderPath.isNullOrEmpty()) {
                            syncNow = false
                            return@fromCallable
                        }
                        val channelsDirectory = File(destinationFolderPath)
                        // The destination is a sibling of the path returned for the media: for
                        // /data/channels/x and destinationPath media1 it is /data/channels/media1.
                        val destinationFolder = File(channelsDirectory.parent, mediaModel.destinationPath)
                        logger.debug("Destination folder for media ${mediaModel.id} $destinationFolder")
                        if (!destinationFolder.exists()) {
                            destinationFolder.mkdirs()
                        }
                        // Staging folder for atomic mode, next to the destination and named after
                        // the media id (id 7 gives 7_download); it is wiped at the start of each
                        // atomic pass so leftovers of an earlier pass are not moved into place.
                        val atomicFolder = File(destinationFolder.parentFile, "${mediaModel.id}_download")
                        if (mediaModel.syncMode == SyncType.atomic) {
                            atomicFolder.deleteFileRecursive()
                        }
                        // Atomic passes write into the staging folder and move the results later;
                        // progressive passes write straight into the destination.
                        val downloadFolder =
                            when (mediaModel.syncMode) {
                                SyncType.atomic -> {
                                    atomicFolder
                                }
                                SyncType.progressive -> {
                                    destinationFolder
                                }
                            }
                        if (!downloadFolder.exists()) {
                            downloadFolder.mkdirs()
                        }
                        val ftpConfig = parseFtpUrl(parsedUrl)
                        val isConnected = ftpClient.isConnected
                        logger.debug("Ftp client connected $isConnected for media ${mediaModel.id}")
                        // The connection survives between passes, so timeouts and passive mode are
                        // applied only when a new connection is opened.
                        if (!isConnected) {
                            ftpClient.setControlKeepAliveTimeout(60L)
                            ftpClient.setAutodetectUTF8(true)
                            ftpClient.setControlEncoding("UTF-8")
                            ftpClient.setConnectTimeout(15000)
                            ftpClient.setDefaultTimeout(15000)
                            ftpClient.setDataTimeout(15000)
                            // URI.getPort returns -1 when the URL names no port, and the library's
                            // default FTP port is then used.
                            if (ftpConfig.port == -1) {
                                ftpClient.connect(ftpConfig.host)
                            } else {
                                ftpClient.connect(ftpConfig.host, ftpConfig.port)
                            }
                            ftpClient.enterLocalPassiveMode()
                        }
                        // Login runs on every pass whose URL carries user info, even on a reused
                        // connection; a rejected login throws, which sends the chain to the error
                        // handler and disconnects.
                        if (ftpConfig.useAuth) {
                            val result = ftpClient.login(ftpConfig.user, ftpConfig.password)
                            logger.warn("Auth result success=$result for media ${mediaModel.id}")
                            if (!result) {
                                throw IllegalStateException("Incorrect login and password")
                            }
                        }
                        // Media are binary; the ASCII default would rewrite their line-end bytes.
                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
                        // Listing starts at the URL path; the directory the server reports back
                        // becomes the root from which local subfolders are derived.
                        ftpClient.changeDirectory(ftpConfig.currentDirectory)
                        val currentDirectory = ftpClient.printWorkingDirectory()
                        logger.debug("Ftp for media ${mediaModel.id} current directory $currentDirectory")

                        val dbFiles = dataSyncManager.getFilesByMediaId(mediaModel.id)
                        // Pairs each stored record with whether its local file still exists on
                        // disk.
                        val dbFilesState = dbFiles.map { it to File(it.localPath).exists() }.toMap()
                        val dbFilesExists = dbFilesState.filter { it.value }.map { it.key }

                        // Records whose local file has vanished are deleted from the database;
                        // because they are also left out of dbFilesExists, a file still on the
                        // server is treated as new below and downloaded again.
                        if (dbFiles.size != dbFilesExists.size) {
                            val removedFiles = dbFilesState.filter { !it.value }.map { it.key }
                            removedFiles.map { dataSyncManager.deleteFileById(it.id) }
                        }
                        // With neither the folder nor the recursive flag set this list is empty,
                        // so nothing is downloaded and, when records exist, all of them are marked
                        // for deletion.
                        val ftpFiles = listFilesForSyncMode(currentDirectory, mediaModel.syncRecursive, mediaModel.syncFolder)

                        if (ftpFiles.isEmpty()) {
                            logger.warn("Ftp files for media ${mediaModel.id} is empty")
                        }
                        logger.debug("Ftp files size for media ${mediaModel.id} = ${ftpFiles.size}")
                        val downloadedFiles = mutableListOf<FileModel>()
                        logger.trace("Ftp list ${ftpFiles.joinToString("\n") { it.ftpFileDirectory + it.name }}")
                        // Without usable records every listed server file is downloaded.
                        if (dbFilesExists.isEmpty()) {
                            logger.debug("Db list empty for dir $currentDirectory")
                            val result = downloadFtpFiles(
                                currentDirectory,
                                downloadFolder,
                                ftpFiles
                            )
                            downloadedFiles.addAll(result)
                        } else {
                            // Set differences matched by FileModel equality: dbFilesSet ends up
                            // holding records no longer on the server, ftpFilesSet holding server
                            // files that have no record.
                            val dbFilesSet = dbFilesExists.toMutableSet()
                            val ftpFilesSet = ftpFiles.toMutableSet()
                            dbFilesSet.removeAll(ftpFiles)
                            ftpFilesSet.removeAll(dbFilesExists)
                            val newFiles = ftpFilesSet.toList()
                            val result = downloadFtpFiles(
                                currentDirectory,
                                downloadFolder,
                                newFiles
                            )
                            downloadedFiles.addAll(result)
                            val sameFilesId = mutableListOf<String>()
                            val changedFiles = mutableListOf<FileModel>()
                            // For records still on the server, equal size and timestamp count as
                            // unchanged; otherwise the record keeps its old timestamp in
                            // oldModified, takes the server values and is downloaded again.
                            // Example: stored 1000 bytes against 1200 bytes on the server puts the
                            // file into changedFiles.
                            dbFilesExists.filter { it !in dbFilesSet }.forEach {
                                val ftpFile = ftpFiles.firstOrNull { ftpFile -> ftpFile == it }
                                if (ftpFile != null) {
                                    if (ftpFile.lastModified == it.lastModified && ftpFile.size == it.size) {
                                        sameFilesId.add(it.id)
                                    } else {
                                        logger.debug("Old file ${it.name} not equal ftp file ${ftpFile.name} for media ${mediaModel.id}")
                                        it.oldModified = it.lastModified
                                        it.lastModified = ftpFile.lastModified
                                        it.size = ftpFile.size
                                        changedFiles.add(it)
                                    }
                                }
                            }
                            val changedResult = downloadFtpFiles(
                                currentDirectory,
                                downloadFolder,
                                changedFiles
                            )
                            downloadedFiles.addAll(changedResult)
                            logger.trace("Mark files, which need to remove. Number of file is ${dbFilesSet.size}")
                            // Files gone from the server are only marked here, not deleted, and
                            // records that already carry a deletedTime are not marked again.
                            if (dbFilesSet.isNotEmpty()) {
                                dataSyncManager.markFilesToDelete(dbFilesSet
                                    .filter { it.deletedTime == null }
                                    .map { it.id })
                            }
                            // Unchanged files lose any earlier deletion mark, which covers a file
                            // that left the server and later came back.
                            if (sameFilesId.isNotEmpty()) {
                                dataSyncManager.unmarkFilesToDelete(sameFilesId)
                            }
                        }
                        // In progressive mode downloadedFiles is empty, because downloadFtpFiles
                        // saves those records itself; replaceAtomicFiles then returns at once and
                        // saveFiles gets an empty list.
                        replaceAtomicFiles(downloadedFiles, downloadFolder, destinationFolder)
                        dataSyncManager.saveFiles(downloadedFiles)
                        syncNow = false
                    } finally {
                        MDC.remove("Media")
                    }
                }
            }
            .doOnError {
                // Dropping the connection makes the next pass reconnect and log in afresh;
                // disconnect failures are ignored so the flag reset below still runs.
                try {
                    ftpClient.disconnect()
                } catch (e: Exception) {
                    // ignore disconnect errors
                }
                syncNow = false
                logger.error("do OnError Sync media #${mediaModel.id} with url $parsedUrl error", it)
                logger.debug("Ftp client connected ${ftpClient.isConnected} for media")
            }
            .retry()
            .subscribe({
                logger.info("Completed ftp sync for media  ${mediaModel.id}")
            }, {
                logger.error("Sync media #${mediaModel.id} with url $parsedUrl error", it)
            })
    }

    private fun startHttpSync(parsedUrl: URI) {
        syncSubscription?.dispose()
        // Same schedule and in-progress guard as the FTP chain.
        syncSubscription = Observable.interval(10, 50, TimeUnit.SECONDS, Schedulers.io())
            .filter {
                logger.debug("Http Sync media ${mediaModel.id} syncNow=$syncNow")
                !syncNow
            }
            .flatMap {
                Observable.fromCallable {
                    syncNow = true
                    val destinationFolderPath = dataSyncManager.getMediaFilePath(mediaModel.id)
                    if (destinationFolderPath.isNullOrEmpty()) {
                        syncNow = false
                        return@fromCallable
                    }
                    val dbFiles = dataSyncManager.getFilesByMediaId(mediaModel.id)
                    // Records whose file is gone are deleted; the remaining ones are used only for
                    // the Last-Modified comparison below.
                    val dbFilesExists = dbFiles.filter { File(it.localPath).exists() }
                    if (dbFiles.size != dbFilesExists.size) {
                        val removedFiles = dbFiles.filter { !File(it.localPath).exists() }
                        removedFiles.map { dataSyncManager.deleteFileById(it.id) }
                    }
                    val channelsDirectory = File(destinationFolderPath)
                    val destinationFolder = File(channelsDirectory.parent, mediaModel.destinationPath)
                    if (!destinationFolder.exists()) {
                        destinationFolder.mkdirs()
                    }
                    val httpRequest = Request.Builder().url(parsedUrl.toString()).build()
                    // execute blocks this IO thread until the response headers arrive; any status
                    // other than 200 ends the pass and the next tick tries again.
                    val response = okHttpClient.newCall(httpRequest).execute()
                    val code = response.code()
                    if (code != 200) {
                        logger.warn("Http Download response for url (${parsedUrl.toString()})  response code=$code for media ${mediaModel.id}")
                        response.close()
                        syncNow = false
                        return@fromCallable
                    }
                    val lastModified = response.header("Last-Modified", null)
                    var lastModifiedTimeInMillis = -1L
                    logger.debug("Http sync file last modified $lastModified for media ${mediaModel.id}")
                    if (lastModified != null) {
                        // The English locale keeps day and month names parseable whatever the
                        // device locale is; a header in another form makes parse throw, ending the
                        // pass through doOnError.
                        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH)
                        val date = format.parse(lastModified)
                        lastModifiedTimeInMillis = date.time
                    }
                    // Only the first stored record is compared, since a successful HTTP pass
                    // leaves exactly one record; a missing header or a stored -1 always leads to a
                    // fresh download.
                    if (dbFilesExists.isNotEmpty() && lastModified != null) {
                        val first = dbFilesExists.first()
                        if (first.lastModified != -1L && first.lastModified == lastModifiedTimeInMillis) {
                            logger.debug("Old file last modified equals new file last modified for media ${mediaModel.id}")
                            response.close()
                            syncNow = false
                            return@fromCallable
                        }
                    }
                    val body = response.body()!!
                    val contentLength = body.contentLength()
                    val bs = body.source()
                    // The local name is the last path segment, so /videos/clip.mp4 gives clip.mp4;
                    // the query string is not part of the URI path.
                    val fileName = parsedUrl.path.split("/").last()
                    val downloadFile = File(destinationFolder, fileName)
                    // Writing under a temporary name keeps the existing file in place until the
                    // download is complete.
                    val downloadFileTemp = File(destinationFolder, "${mediaModel.id}_download_" + fileName)
                    downloadFileTemp.deleteFile()

                    val bufferedSink = Okio.buffer(Okio.sink(downloadFileTemp))
                    // Reads go straight into the sink's buffer and emit pushes each chunk to the
                    // file, so at most one 8 KiB read is held before it is written.
                    val sink = bufferedSink.buffer()
                    try {
                        var totalRead: Long = 0
                        val bufferSize = 1024L * 8
                        while (true) {
                            val read = bs.read(sink, bufferSize)
                            if (read >= 0) {
                                bufferedSink.emit()
                                totalRead += read
                                // Progress is a whole percentage of contentLength, e.g. 4096 of
                                // 16384 bytes gives 25.
                                val progress = (totalRead * 100 / contentLength).toInt()
                                logger.info("Download http file with url $parsedUrl  to file ${downloadFileTemp.absolutePath} for media ${mediaModel.id} progress $progress")
                            } else {
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // A failed read ends the pass without touching the database; the finally
                        // block still flushes and closes the file and the response source.
                        logger.error("Download file with url ${parsedUrl.toString()} error for media ${mediaModel.id}", e)
                        syncNow = false
                        return@fromCallable
                    } finally {
                        bufferedSink.flush()
                        bufferedSink.close()
                        bs.close()
                    }
                    logger.info("Download http file with url $parsedUrl completed to file ${downloadFileTemp.absolutePath} for media ${mediaModel.id}")
                    // Replace the original file and update database
                    val isSuccess = downloadFileTemp.renameFile(downloadFile)
                    logger.debug("Replace file ${downloadFileTemp.absolutePath} to ${downloadFile.absolutePath} success = $isSuccess for media ${mediaModel.id}")
                    if (isSuccess) {
                        // On success every stored record of the media is replaced by one record
                        // for the new file, carrying the header timestamp or -1.
                        dataSyncManager.deleteFilesByMedia(mediaModel.id)
                        val fileModel = FileModel()
                        fileModel.mediaId = mediaModel.id
                        fileModel.name = downloadFile.name
                        fileModel.localPath = downloadFile.absolutePath
                        fileModel.size = downloadFile.length()
                        fileModel.lastModified = lastModifiedTimeInMillis
                        dataSyncManager.saveFiles(listOf(fileModel))
                    }
                    syncNow = false
                }
            }
            .doOnError {
                syncNow = false
                logger.error("do OnError Sync http  media #${mediaModel.id} with url $parsedUrl error", it)
            }
            .retry()
            .subscribe({
                logger.info("Completed http sync for mediaId = ${mediaModel.id} ")
            }, {
                logger.error("Sync http  media #{} with url {} for frame {} error", mediaModel.id, parsedUrl, it)
            })
    }

    /**
     * Disposing stops future ticks; abort and disconnect then close the FTP session. Errors while
     * closing are logged, not thrown.
     */
    fun stopSync() {
        val url = mediaModel.url
        logger.debug("Stop sync $url for media ${mediaModel.id}")
        syncSubscription?.dispose()
        syncSubscription = null
        try {
            if (ftpClient.isConnected) {
                ftpClient.abort()
                logger.debug("Ftp client aborted  for url $url. Media ${mediaModel.id}")
                ftpClient.disconnect()
                logger.debug("Ftp client disconnected for url $url. Media ${mediaModel.id}")
            }
        } catch (e: Exception) {
            logger.error("Media client for media  ${mediaModel.id} disconnect error", e)
        }
    }

    /**
     * Flat listing: only plain files in dir, each tagged with the working directory the server
     * reports after the change.
     */
    private fun listFtpFiles(dir: String): List<FileModel> {
        ftpClient.changeDirectory(dir)
        val ftpFiles = ftpClient.listFiles()
        val currentDirectory = ftpClient.printWorkingDirectory()
        return ftpFiles
            .filter { it.isFile }
            .map { it.convertToFileModel(currentDirectory) }
    }

    /**
     * Depth-first walk in which every entry that is not a plain file is descended into as a
     * directory. Paths passed down are absolute, built from the working directory with a trailing
     * slash: /media/ plus sub gives /media/sub, and files found there are tagged /media/sub/.
     */
    private fun listFtpFilesRecursive(dir: String): List<FileModel> {
        logger.debug("Sync recursive current dir $dir for media ${mediaModel.id}")
        val list = mutableListOf<FileModel>()
        // Skips the change when the server is already in dir, otherwise uses the server's own form
        // of the path.
        val directory = if (ftpClient.printWorkingDirectory() != dir) {
            ftpClient.changeDirectory(dir)
            ftpClient.printWorkingDirectory()
        } else {
            dir
        }
        val directoryWithSlash = if (directory.last() == '/') directory else "$directory/"
        val allFiles = ftpClient.listFiles()
        allFiles.forEach {
            if (it.isFile) {
                list.add(
                    it.convertToFileModel(
                        directoryWithSlash
                    )
                )
            } else {
                list.addAll(listFtpFilesRecursive("$directoryWithSlash${it.name}"))
            }
        }
        return list
    }

    /**
     * recursive alone or together with folder gives the whole tree, folder alone gives the top
     * level only, and neither gives nothing.
     */
    private fun listFilesForSyncMode(dir: String, recursive: Boolean, folder: Boolean): List<FileModel> {
        return when {
            folder -> {
                if (recursive) {
                    listFtpFilesRecursive(dir)
                } else {
                    listFtpFiles(dir)
                }
            }
            recursive -> {
                listFtpFilesRecursive(dir)
            }
            else -> {
                logger.warn("Sync mode not selected for media ${mediaModel.id}")
                emptyList()
            }
        }
    }

    /**
     * Downloads each listed file into destinationDir, mirroring its server subdirectory.
     * Progressive files are saved to the database one by one; atomic files are returned so the
     * caller can save them after moving them into place. Files that fail or would land outside
     * destinationDir are skipped.
     */
    private fun downloadFtpFiles(
        currentDir: String,
        destinationDir: File,
        downloadFiles: List<FileModel>
    ): List<FileModel> {
        val downloadedFiles = mutableListOf<FileModel>()
        downloadFiles.forEach { fileModel ->
            logger.debug("Start download ${fileModel.ftpFileDirectory}/${fileModel.name} for media ${mediaModel.id}")
            // retrieveFile below uses the bare file name, so the working directory must be the
            // file's own directory first.
            ftpClient.changeDirectory(fileModel.ftpFileDirectory)

            // Server path relative to the sync root: root /media and file directory /media/sub/
            // give /sub/, placed under destinationDir/sub; a file directly in the root gives / and
            // lands in destinationDir itself.
            val subFolder = fileModel.ftpFileDirectory.replaceFirst(currentDir, "")
            val baseFolder = File(destinationDir, if (subFolder == "/") "" else subFolder)
            // Characters Windows forbids in file names, both slashes included, become underscores,
            // so a name cannot add path levels.
            val name = fileModel.name.replace("[\\\\/:*?\"<>|]".toRegex(), "_")
            val file = File(baseFolder, name)
            // Canonical paths resolve .. segments and links, so a server directory such as
            // /media/../../etc, which would place the file outside destinationDir, is logged and
            // skipped.
            if (!file.isInsideFolder(destinationDir)) {
                logger.error("Skip ${fileModel.ftpFileDirectory}/${fileModel.name} outside ${destinationDir.absolutePath} for media ${mediaModel.id}")
                return@forEach
            }
            if (!baseFolder.exists()) {
                baseFolder.mkdirs()
            }
            // Progressive files are written under a temporary name and renamed over the target
            // after the transfer; atomic files go straight to their final name inside the staging
            // folder.
            val fileTemp = if (mediaModel.syncMode == SyncType.progressive) {
                File(baseFolder, "${mediaModel.id}_download_" + name)
            } else {
                file
            }
            val ftpPath = "${fileModel.ftpFileDirectory}/${fileModel.name}"
            logger.debug("Save download $ftpPath for media ${mediaModel.id} to ${fileTemp.absolutePath}")

            // Clears any partial file left by an earlier attempt before writing.
            fileTemp.deleteFile()

            val outputStream = fileTemp.outputStream()
            // use closes the stream whether retrieveFile returns or throws; a false result means
            // the server refused the file or the transfer failed.
            val downloadFile = outputStream.use {
                ftpClient.retrieveFile(fileModel.name, it)
            }
            if (downloadFile) {
                // In atomic mode replaceProgressiveFile returns false without renaming, so the
                // record goes into the returned list with its staging-folder path.
                val isSuccess = replaceProgressiveFile(fileTemp, file)
                if (isSuccess && mediaModel.syncMode == SyncType.progressive) {
                    val update = fileModel.updateData(file.absolutePath, mediaModel.id)
                    dataSyncManager.saveFiles(listOf(update))
                } else if (mediaModel.syncMode == SyncType.atomic) {
                    downloadedFiles.add(fileModel.updateData(file.absolutePath, mediaModel.id))
                }
                logger.debug("Finish download $ftpPath for media ${mediaModel.id}")
            } else {
                // A failed transfer leaves no partial file, and its record is neither saved nor
                // returned, so the next pass sees the file as new or changed again.
                fileTemp.delete()
                logger.error("Could not download file $ftpPath from ftp for media ${mediaModel.id}")
            }
        }
        return downloadedFiles
    }

    /**
     * Moves every file found in the staging folder to the same relative path under
     * destinationFolder, then deletes the staging folder. Example: staging
     * /data/7_download/a/b.mp4 with destination /data/media becomes /data/media/a/b.mp4. Records
     * are matched by their staging localPath and pointed at the new path.
     */
    private fun replaceAtomicFiles(files: List<FileModel>, tempDestination: File, destinationFolder: File) {
        if (mediaModel.syncMode == SyncType.atomic) {
            val allFiles = listFilesRecursive(tempDestination)
            val allFilesReplaced = allFiles.map {
                File(it.absolutePath.replace(tempDestination.absolutePath, destinationFolder.absolutePath))
            }
            for (index in allFiles.indices) {
                val newFile = allFilesReplaced[index]
                val newFileFolder = newFile.parentFile
                if (!newFileFolder.exists()) {
                    newFileFolder.mkdirs()
                }
                val oldFile = allFiles[index]
                val isSuccess = oldFile.renameFile(newFile)
                logger.debug("Replace atomic file ${oldFile.absolutePath} to ${newFile.absolutePath} success = $isSuccess for media ${mediaModel.id}")
                // A record whose move fails still gets the final path, but a changed file's
                // timestamp goes back to oldModified, so the next pass sees a mismatch with the
                // server and downloads it again.
                val fileModel = files.firstOrNull { it.localPath == oldFile.absolutePath }
                if (!isSuccess) {
                    fileModel?.let {
                        it.localPath = newFile.absolutePath
                        it.lastModified = it.oldModified
                    }
                } else {
                    fileModel?.let {
                        it.localPath = newFile.absolutePath
                        logger.debug("Update local path ${oldFile.absolutePath} to ${newFile.absolutePath} to save in db for media ${mediaModel.id}")
                    }
                }
            }
            // Anything still staged is removed with the folder, including files whose move failed.
            tempDestination.deleteFileRecursive()
        }
    }

    /**
     * Renames only in progressive mode; atomic mode always gets false, telling the caller the file
     * still sits in staging.
     */
    private fun replaceProgressiveFile(file: File, destination: File): Boolean {
        return if (mediaModel.syncMode == SyncType.progressive) {
            val isSuccess = file.renameFile(destination)
            logger.debug("Replace progressive file ${file.absolutePath} to ${destination.absolutePath} success = $isSuccess for media ${mediaModel.id}")
            isSuccess
        } else {
            false
        }
    }

    /**
     * Collects every plain file below file at any depth, descending into each entry that is not a
     * plain file.
     */
    private fun listFilesRecursive(file: File): List<File> {
        logger.debug("Parse list directory ${file.absolutePath} for media ${mediaModel.id}")
        val result = mutableListOf<File>()
        file.listFiles().forEach {
            if (it.isFile) {
                result.add(it)
            } else {
                result.addAll(listFilesRecursive(it))
            }
        }
        return result
    }

    /**
     * A missing file only logs a warning, so callers can clear a path without checking first.
     */
    private fun File.deleteFile() {
        if (this.exists()) {
            val result = this.delete()
            logger.debug("Delete file ${this.absolutePath} result isSuccess = $result for media ${mediaModel.id}")
        } else {
            logger.warn("Try delete file ${this.absolutePath}. File does not\u00a0 exist for media ${mediaModel.id}")
        }
    }

    private fun File.deleteFileRecursive() {
        if (this.exists()) {
            val result = this.deleteRecursively()
            logger.debug("Delete file recursive ${this.absolutePath} result isSuccess = $result for media ${mediaModel.id}")
        } else {
            logger.warn("Try delete recursive file  ${this.absolutePath}. File does not\u00a0 exist for media ${mediaModel.id}")
        }
    }

    /**
     * Maps a server entry to an unsaved FileModel; dir becomes ftpFileDirectory, which is later
     * used both to change directory and to derive the local subfolder.
     */
    private fun FTPFile.convertToFileModel(dir: String): FileModel {
        return FileModel().also {
            it.name = name
            it.size = size
            it.lastModified = timestamp.timeInMillis
            it.ftpFileDirectory = dir
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(this::class.java)
    }

    private fun resolvePlaceholders(templateLink: String): URI? {
        try {
            var resolvedLink = templateLink
            val supportPlaceholders = listOf(
                "%display_address%",
                "%display_id%",
                "%display_lat%",
                "%display_long%",
                "%display_resolution_width%",
                "%display_resolution_height%",
                "%display_placement_type%",
                "%display_installation_type%",
                "%display_criteria%"
            )
            // The config is read once per resolution, and resolution happens only at construction.
            val deviceConfig = displayController.getDisplayConfig()
            supportPlaceholders.forEach { placeholder ->
                if (resolvedLink.contains(placeholder)) {
                    resolvedLink = when (placeholder) {
                        "%display_address%" -> {
                            val displayAddress = deviceConfig.displayAddress
                            if (displayAddress != null) {
                                resolvedLink.replace(placeholder, displayAddress)
                            } else {
                                logger.debug("Unable parse url. Display address not found in config")
                                return null
                            }
                        }
                        "%display_id%" -> {
                            resolvedLink.replace(placeholder, deviceConfig.id.toString())
                        }
                        "%display_lat%" -> {
                            val lat = deviceConfig.position?.lat
                            if (lat != null) {
                                resolvedLink.replace(placeholder, lat.toString())
                            } else {
                                logger.debug("Unable parse url. Position not found in config")
                                return null
                            }
                        }
                        "%display_long%" -> {
                            val lon = deviceConfig.position?.lon
                            if (lon != null) {
                                resolvedLink.replace(placeholder, lon.toString())
                            } else {
                                logger.debug("Unable parse url. Position not found in config")
                                return null
                            }
                        }
                        "%display_resolution_width%" -> {
                            resolvedLink.replace(placeholder, deviceConfig.windowSize.width.toString())
                        }
                        "%display_resolution_height%" -> {
                            resolvedLink.replace(placeholder, deviceConfig.windowSize.height.toString())
                        }
                        "%display_placement_type%" -> {
                            val displayPlacementType = deviceConfig.displayPlacementType
                            if (displayPlacementType != null) {
                                resolvedLink.replace(placeholder, displayPlacementType.name)
                            } else {
                                logger.debug("Unable parse url. DisplayPlacementType not found in config")
                                return null
                            }
                        }
                        "%display_installation_type%" -> {
                            resolvedLink.replace(placeholder, deviceConfig.type.name)
                        }
                        "%display_criteria%" -> {
                            val tags = deviceConfig.tags?.display
                            if (tags != null) {
                                // Tag names are joined with commas, so tags lobby and entrance
                                // give lobby,entrance.
                                val displayCriteria = tags.map { it.name}
                                resolvedLink.replace(placeholder, displayCriteria.joinToString(","))
                            } else {
                                logger.debug("Unable parse url. DisplayCriteria not found in config")
                                return null
                            }
                        }
                        else -> {
                            resolvedLink
                        }
                    }
                }
            }
            val parsedUrl = URI(resolvedLink)
            logger.debug("Media parse $templateLink to $resolvedLink")
            return parsedUrl
        } catch (e: URISyntaxException) {
            logger.error("Unable parse url $templateLink", e)
            return null
        }
    }

    /**
     * Splits the URI into connection settings, with port -1 when absent. User info bob gives user
     * bob and an empty password, bob:pw gives both, further colon-separated parts are ignored, and
     * any user info at all turns authentication on.
     */
    private fun parseFtpUrl(ftpUrl: URI): FtpConfig {
        val host = ftpUrl.host
        val port = ftpUrl.port
        val currentDirectory = ftpUrl.path
        var useAuth = false
        var password = ""
        var user = ""
        val userInfo = ftpUrl.userInfo
        if (userInfo != null) {
            val split = userInfo.split(":")
            if (split.isNotEmpty()) {
                useAuth = true
                if (split.size == 1) {
                    user = split[0]
                }
                if (split.size >= 2) {
                    user = split[0]
                    password = split[1]
                }
            }
        }
        val result = FtpConfig(
            host = host,
            port = port,
            currentDirectory = currentDirectory,
            useAuth = useAuth,
            password = password,
            user = user
        )
        logger.debug("Ftp parse result $result")
        return result
    }

    /**
     * Walks the canonical parent chain of this file; the result is true only when folder is a
     * strict ancestor, so folder itself counts as outside.
     */
    private fun File.isInsideFolder(folder: File): Boolean {
        val folderPath = folder.canonicalFile
        var current = canonicalFile.parentFile
        while (current != null) {
            if (current == folderPath) return true
            current = current.parentFile
        }
        return false
    }

    /**
     * An existing target is deleted first because File.renameTo can fail when the target exists on
     * some platforms; the result is that of renameTo.
     */
    private fun File.renameFile(newFile: File): Boolean {
        if (newFile.exists()) {
            newFile.delete()
        }
        return this.renameTo(newFile)
    }
}
