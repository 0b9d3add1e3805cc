/*
 * Builds the JSON handed to displayed HTML content, combining display configuration, frame data,
 * campaign tags and custom variables into one HtmlInject object. The frame's own variables are
 * collected first, and variables from the display controller for the advertisement and frame are
 * merged over them by weight. Integer-typed values are normalised to whole numbers, and the
 * finished object is serialised with the supplied Gson.
 */
package cloud.dorvitia.library.utils

import cloud.dorvitia.api.server.v1_2.data.DisplayConfig
import cloud.dorvitia.api.server.v1_2.data.ServerCustomVariables
import cloud.dorvitia.library.api.data.Customer
import cloud.dorvitia.library.core.DisplayController
import cloud.dorvitia.library.model.HtmlInject
import com.google.gson.Gson
import org.slf4j.Logger

object HtmlInjectBuilder {
fun createHtmlInjectJson(
        campaignId: Long,
        advertisementId: Long,
        duration: Long,
        frameId: Long,
        displayController: DisplayController,
        gson: Gson,
        log: Logger,
        advertisementName: String,
        campaignName :String,
        customer: Customer?,
        timestamp: Long,
): String{
    val displayConfig: DisplayConfig = displayController.getDisplayConfig()
    val varMap: MutableMap<String, ServerCustomVariables> = mutableMapOf()
    val frame = displayConfig.frames.find { it.id == frameId }
    // If no frame has frameId, the map starts empty and only controller variables are included.
    frame?.variables?.forEach { v ->
        varMap[v.key] =v
    }

    // DB variables replace frame variables of lower weight
    val dbCustomVariables = displayController.getCustomVariables(advertisementId, frameId)
    if (dbCustomVariables != null){
        log.warn("DB variables for frame {} {}", frameId, dbCustomVariables)
        // A controller variable replaces a frame variable with the same key only when its weight
        // is strictly greater; for example, a frame weight of 2 beats a controller weight of 2,
        // but a controller weight of 3 wins. Keys present only in the controller are added as they
        // are.
        dbCustomVariables.forEach { dbVar ->
            if (varMap[dbVar.key] != null){
                val oldVar = varMap[dbVar.key]!!
                if (oldVar.weight < dbVar.weight) {
                    varMap[dbVar.key] = dbVar
                }
            }else {
                varMap[dbVar.key] = dbVar
            }
        }
    }

    val varMap2 = mutableMapOf<String, Any>()
    varMap.forEach { v ->
        var value = v.value.value
        if (v.value.type == "integer") {
            value = v.value.value.toString().toDouble().toLong()
        }
        varMap2[v.key] = value
    }

    val varList = ArrayList(varMap.values)

    val screenName = displayConfig.screenName
    val displayAddress = displayConfig.displayAddress
    val id = displayConfig.id
    val position = displayConfig.position
    val windowSize = displayConfig.windowSize
    val displayPlacementType = displayConfig.displayPlacementType
    val type = displayConfig.type
    val displayTags = displayConfig.tags?.display ?: emptyList()
    val frameSize = displayController.getDisplaySize(frameId)
    val frameTags = displayConfig.tags?.frames?.let { frames -> frames.find { it.id == frameId } }?.tags ?: emptyList()
    val categories = displayController.getTags(campaignId)

    // When the frame is missing, these identifiers are null and the name is an empty string.
    val gid = frame?.gid
    val impId = frame?.impId
    val pageId = frame?.pageId
    val frameName = frame?.name ?: ""

    val createHtmlInjectData = HtmlInject(
        screenName,
        displayAddress,
        id,
        position,
        windowSize,
        displayPlacementType,
        type,
        displayTags,
        frameId,
        frameSize,
        frameTags,
        campaignId,
        advertisementId,
        duration,
        categories,
        varMap2,
        gid,
        impId,
        pageId,
        frameName,
        advertisementName,
        campaignName,
        customer,
        timestamp,
    )
    log.debug("Html inject data {}", createHtmlInjectData)
    return gson.toJson(createHtmlInjectData)
}
}
