/*
 * Streams the device position to the server with RxJava. On each interval tick the display type is
 * checked. positionUpdates then emits at most one position, and sendPosition turns it into a
 * response paired with that position. lastPosition is the only shared state: the subscriber writes
 * it and positionUpdates reads it, so an unsuccessful send leaves the next tick comparing against
 * the older position. stop disposes the subscription created by start.
 */
package cloud.dorvitia.library

import cloud.dorvitia.api.server.v1_2.data.DisplayType
import cloud.dorvitia.api.server.v1_2.data.Position
import cloud.dorvitia.commonapi.IPositionProvider
import cloud.dorvitia.library.core.DisplayController
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import org.slf4j.Logger
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Every 5 seconds, while the display type is MOBILE, sends the current position through
 * sendPosition if none has been sent yet or it has moved more than 10 m since the last
 * successful send.
 */
class PositionSender(
    private val positionProvider: IPositionProvider,
    private val displayController: DisplayController,
    private val logger: Logger,
) {

    /**
     * Stays null until a response succeeds, so the first available position is always sent.
     */
    private var lastPosition: Position? = null
    private var subscription: Disposable? = null


    fun start() {
        // The first tick fires after 5 seconds, then every 5 seconds.
        subscription = Observable.interval(5, 5, TimeUnit.SECONDS)
                .filter {
                    logger.debug("Screen type {} ", displayController.getDisplayConfig().type)
                    displayController.getDisplayConfig().type == DisplayType.MOBILE
                }
                .switchMap {
                    // switchMap drops any still-pending inner observable when the next tick
                    // arrives.
                    positionUpdates()
                }
                .switchMap { position ->
                    logger.debug("Try send position {}", position)
                    // Pairs the response with its position, so the subscriber knows which position
                    // to record on success.
                    displayController.sendPosition(position).let { result ->
                        result.switchMap {
                            Observable.just(Pair(position, it))
                        }
                    }
                }
                .doOnError {
                    logger.error("Send position error", it)
                }
                .retry()
                .subscribe({ (position, result) ->
                    logger.debug("Send {} result code {}", position, result.code())
                    // A failed response leaves lastPosition unchanged, so the same move is sent
                    // again on a later tick.
                    if(result.isSuccessful) {
                        lastPosition = position
                    }
                }, {
                    logger.error("Send position error", it)
                })
    }

    fun stop() {
        subscription?.dispose()
    }


    private fun positionUpdates(): Observable<Position> {
        val currentPosition = positionProvider.getPosition()
        logger.debug("currentPosition {}", currentPosition)
        if(currentPosition == null) {
            // Without a position fix, this tick sends nothing.
            return Observable.empty()
        } else {
            val last = lastPosition
            logger.debug("lastPosition {}", last)
            if(last == null) {
                return Observable.fromCallable { currentPosition }
            } else {
                val distance = distanceMeters(currentPosition, last)
                logger.debug("distance {}", distance)
                // The comparison is strictly greater than 10, so a move of exactly 10 m is not
                // sent.
                if(distance > 10) {
                    return Observable.fromCallable { currentPosition }
                } else {
                    return Observable.empty()
                }
            }
        }
    }


    // Haversine great-circle distance in meters
    private fun distanceMeters(position1: Position, position2: Position): Double {
        // R is the mean Earth radius in metres. Example: a latitude change of 0.0001° gives
        // 6371000 × 0.0001 × π/180 ≈ 11.1 m, which is above the threshold.
        val R = 6371e3
        val lat1 = Math.toRadians(position1.lat)
        val lat2 = Math.toRadians(position2.lat)
        val dLat = Math.toRadians(position2.lat - position1.lat)
        val dLon = Math.toRadians(position2.lon - position1.lon)

        val a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return R * c
    }

}
