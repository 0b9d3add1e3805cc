/*
 * Provides a function with the shape RxJava's retryWhen takes. It logs each upstream error, then
 * maps it to a timer that triggers a resubscription after the delay, or passes that error on once
 * retries run out.
 */
package cloud.dorvitia.library.retry

import io.reactivex.Observable
import io.reactivex.functions.Function
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

class RetryHandler(
        private val maxRetries: Int = 100,
        private val retryDelayMillis: Int,
        private val infinitely: Boolean = false
) : Function<Observable<out Throwable>, Observable<*>> {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    private var retryCount: Int = 0

    override fun apply(t: Observable<out Throwable>): Observable<*> = handleAttempts(t)

    // Waits retryDelayMillis before each retry; gives up after maxRetries unless infinitely is set
    fun handleAttempts(attempts: Observable<out Throwable>): Observable<*> = attempts.flatMap { throwable ->
        logger.error("{}: {}", throwable.javaClass.simpleName, throwable.message)
        when {
            infinitely -> Observable.timer(retryDelayMillis.toLong(), TimeUnit.MILLISECONDS)
            // retryCount is pre-incremented and never reset, so with maxRetries 100, errors 1 to
            // 99 each get a timer and the 100th fails, and one instance shares the count across
            // every stream using it; when infinitely is set, the count is not touched.
            ++retryCount < maxRetries -> Observable.timer(retryDelayMillis.toLong(), TimeUnit.MILLISECONDS)
            else -> Observable.error<Long>(throwable)
        }
    }
}
