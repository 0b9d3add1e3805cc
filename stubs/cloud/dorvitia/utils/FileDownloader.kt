// Replaces the outside utils module's HTTP file downloader (cloud.dorvitia.utils.FileDownloader).
package cloud.dorvitia.utils

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.functions.Consumer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Authenticator
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads files from the host of [baseUrl]. The download runs on [workScheduler] and its result
 * is delivered on [resultScheduler].
 */
class FileDownloader(
    baseUrl: String,
    proxy: Proxy?,
    proxyAuthenticator: Authenticator?,
    private val resultScheduler: Scheduler,
    private val workScheduler: Scheduler
) {
    private val base: HttpUrl = HttpUrl.get(baseUrl)
    private val client: OkHttpClient = OkHttpClient.Builder().apply {
        if (proxy != null) proxy(proxy)
        if (proxyAuthenticator != null) proxyAuthenticator(proxyAuthenticator)
    }.build()
    private val declaredLengths = ConcurrentHashMap<String, Long>()

    /** Content-Length of the current download; -1 while unknown. */
    @Volatile
    var contentLength: Long = -1L
        private set

    /** The length the server declared for the last completed download into a file of that name. */
    fun expectedFileLength(fileName: String): Long? = declaredLengths[fileName]

    /**
     * Downloads [path], resolved against the base URL (an absolute path replaces the base path), into
     * [target], reporting whole percentages to [progress] while the length is known. Each
     * subscription starts the download again.
     */
    fun download(path: String, target: File, progress: Consumer<Int>): Observable<File> =
        Observable.create<File> { emitter ->
            try {
                val url = base.resolve(path) ?: throw IOException("Bad download path $path")
                val call = client.newCall(Request.Builder().url(url).build())
                emitter.setCancellable(call::cancel)
                call.execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $url")
                    val body = response.body()!!
                    val length = body.contentLength()
                    contentLength = length
                    declaredLengths.remove(target.name)
                    var done = 0L
                    var lastPercent = -1
                    val buffer = ByteArray(64 * 1024)
                    body.byteStream().use { input ->
                        FileOutputStream(target).use { output ->
                            while (true) {
                                val n = input.read(buffer)
                                if (n == -1) break
                                output.write(buffer, 0, n)
                                done += n
                                if (length > 0) {
                                    val percent = (done * 100 / length).toInt()
                                    if (percent != lastPercent) {
                                        lastPercent = percent
                                        progress.accept(percent)
                                    }
                                }
                            }
                        }
                    }
                    if (length >= 0) declaredLengths[target.name] = length
                }
                emitter.onNext(target)
                emitter.onComplete()
            } catch (e: Throwable) {
                emitter.tryOnError(e)
            }
        }
            .subscribeOn(workScheduler)
            .observeOn(resultScheduler)
}
