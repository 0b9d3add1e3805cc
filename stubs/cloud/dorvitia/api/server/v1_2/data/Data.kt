// Replaces the outside server-API module's DTOs (cloud.dorvitia.api.server.v1_2.data); property names are the JSON names.
package cloud.dorvitia.api.server.v1_2.data

import java.net.Proxy

data class Position(val lat: Double = 0.0, val lon: Double = 0.0)

data class DisplaySize(val width: Int, val height: Int)

enum class DisplayType { STATIC, MOBILE }

enum class DisplayPlacementType { INDOOR }

data class Tag(val id: Int, val name: String)

data class ServerCustomVariables(val key: String, val value: Any, val type: String?, val weight: Int)

data class BrightnessTimeSetting(val value1: Int, val value2: Int, val value3: Int, val brightness: Int)

/**
 * Only [filesKeepAlive] (days) is read by the library. The other fields are filled only by the
 * fallback configuration; their meaning is not visible, so their names are placeholders.
 */
data class PlayerSettings(
    val field1: String,
    val filesKeepAlive: Int,
    val field3: Int,
    val field4: Boolean,
    val field5: Boolean,
    val field6: Boolean,
    val field7: String,
    val brightness: List<BrightnessTimeSetting>,
    val field9: Int,
    val field10: String,
    val field11: Any?,
    val field12: Any?,
    val field13: Any?,
    val field14: Boolean,
    val field15: String,
    val field16: Boolean
)

/** Tags of the display and of each of its frames. */
data class DisplayTags(val display: List<Tag>?, val frames: List<FrameTags>?)

data class FrameTags(val id: Long, val tags: List<Tag>?)

/** A screen frame; its size travels as `w` and `h`. */
data class Frame(
    val id: Long,
    val x: Int,
    val y: Int,
    val z: Int,
    val w: Int,
    val h: Int,
    val mediaPlan: List<Any>,
    val mediaPlanId: Long?,
    val prevFrameId: Long?,
    val nextFrameId: Long?,
    val province: String,
    val direction: String?,
    val variables: List<ServerCustomVariables>? = null,
    val gid: String? = null,
    val impId: String? = null,
    val pageId: String? = null,
    val name: String? = null
) {
    val width: Int get() = w
    val height: Int get() = h
}

data class DisplayConfig(
    val id: Long,
    val screenName: String?,
    val displayAddress: String?,
    val position: Position?,
    val windowSize: DisplaySize,
    val displayPlacementType: DisplayPlacementType?,
    val type: DisplayType,
    val tags: DisplayTags?,
    val frames: List<Frame>,
    val lastUpdated: Long,
    val ownerId: Long?,
    val restart: Boolean,
    val restartTime: Int?,
    val playerSettings: PlayerSettings,
    val isTest: Boolean,
    val group: Any?
) {
    /** The form the fallback configuration is built with; an unknown size is -1 x -1. */
    constructor(
        isTest: Boolean,
        address: String?,
        displayType: DisplayType,
        resolution: DisplaySize?,
        placementType: DisplayPlacementType?,
        group: Any?,
        playerSettings: PlayerSettings
    ) : this(0, null, address, null, resolution ?: DisplaySize(-1, -1), placementType, displayType,
        null, emptyList(), 0, null, false, null, playerSettings, isTest, group)
}

data class CameraPublishPoint(val number: Int, val broadcast: Boolean, val endpoint: String)

data class ProxyData(
    val type: Proxy.Type,
    val host: String,
    val port: Int,
    val user: String? = null,
    val password: String? = null
)

/** The device-info body; the library stamps both fields before it sends it. */
class ReferenceData(var libraryVersion: String = "", var time: Long = 0)

data class AuthPinResponse(val pin: String)

data class AuthPinBody(val pin: String)

/** The pairing answer handed back to the host, which builds its ApplicationsInfo from it. */
data class DisplayAccessDetailData(val display: Long?, val playerToken: String?, val ownerId: Long?)
