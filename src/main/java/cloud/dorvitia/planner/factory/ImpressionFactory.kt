package cloud.dorvitia.planner.factory

import cloud.dorvitia.planner.model.Impression
import cloud.dorvitia.planner.model.PlaylistSlotType
import cloud.dorvitia.planner.model.ResultAdType

internal object ImpressionFactory {
    /**
     * Both leading ids are -1; duration defaults to 3000 and the impression counts as a plug
     * unless told otherwise.
     */
    fun createBlackScreenImpression(timestamp: Long, slotType: PlaylistSlotType, position: Int, duration: Long = 3000, isPlug: Boolean = true): Impression {
        return Impression(
            -1,
            -1,
            duration,
            timestamp,
            ResultAdType.blackScreen,
            slotType,
            position,
            isPlug = isPlug
        )
    }

    /**
     * Same -1 ids as the black-screen case; isPlug is left to the Impression default.
     */
    fun createProgrammaticImpression(timestamp: Long, duration: Long, position: Int): Impression {
        return Impression(
            -1,
            -1,
            duration,
            timestamp,
            ResultAdType.programmatic,
            PlaylistSlotType.programmatic,
            position
        )
    }
}
