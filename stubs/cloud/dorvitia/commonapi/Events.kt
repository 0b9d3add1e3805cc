// Replaces the outside host/library contract module (cloud.dorvitia.commonapi): events on the host's bus.
package cloud.dorvitia.commonapi

import cloud.dorvitia.api.server.v1_2.data.DisplayConfig
import cloud.dorvitia.api.server.v1_2.data.Frame
import cloud.dorvitia.api.server.v1_2.data.Position

// Sent by the library.

/** Show this ad in the frame now: a file ([target]) or a web page ([url]); durations in ms. */
data class ChangeAdvertisement(
    val type: String = "",
    val target: String? = null,
    val url: String? = null,
    val frameId: Long,
    val duration: Long,
    val width: Int = 0,
    val height: Int = 0,
    val isTrigger: Boolean = false,
    val injectData: String,
    val uuid: String
) : Event

/** Load this ad ahead of its show; the host answers with [Preloaded] carrying [uuid] as commandId. */
data class PreloadAdvertisement(
    val type: String,
    val url: String? = null,
    val target: String? = null,
    val impressionUuid: String,
    val frameId: Long,
    val width: Int,
    val height: Int,
    val durationInMsc: Long,
    val uuid: String
) : Event

data class TakeCamera(val type: String, val screenName: String?, val position: Position) : Event

/** Start ("startStream") or stop ("stopStream") streaming camera [camera] to [endpoint]. */
data class CameraState(val action: String, val camera: Int, val endpoint: String) : Event

data class ConfigChange(val config: DisplayConfig?, val frames: List<Frame>) : Event

/** [time]: epoch ms of the next restart, or null. */
data class RestartPlayerByTime(val restart: Boolean, val time: Long?) : Event

data class DownloadFile(val url: String, val type: String, val advertisementId: Long, val frameId: Long) : Event

data class AdvertisementCountResult(val count: Long) : Event

data class UpdateAdvertisementTime(val time: String) : Event

data class LoadImpressionsToServer(val time: String) : Event

class RestartPlay : Event

object StopAllServices : Event

object StopBroadcast : Event

object StartActivityEvent : Event

object UpdatedLibrary : Event

object RestartServices : Event

object CreateScreenshot : Event

object StopCurrentService : Event

// Sent by the host.

data class RestartFramePlay(val frameId: Long) : Event

/** [name]: "start" or "stop". */
data class QtPlayerEvent(val name: String) : Event

/** The host's answer to [PreloadAdvertisement]; [commandId] is its uuid. */
data class Preloaded(val frameId: Long, val isPreloaded: Boolean, val commandId: String) : Event

data class WebResponseData(val frameId: Long, val type: String, val data: Map<String, Any?>, val commandId: String) : Event

data class WebPlayBackData(val frameId: Long, val data: Map<String, Any?>, val commandId: String) : Event
