package cloud.dorvitia.planner.factory

import cloud.dorvitia.planner.model.Impression
import cloud.dorvitia.planner.model.PlaylistSlotType
import cloud.dorvitia.planner.model.ResultAdType

internal object ImpressionFactory {
    /**
     * Both leading ids are -1; duration defaults to 3000 and the slot counts as ended unless told
     * otherwise.
     */
    fun createBlackScreenImpression(time: Long, slotType: PlaylistSlotType, queuePosition: Int, duration: Long = 3000, slotIsEnded: Boolean = true): Impression {
        return Impression(
            -1,
            -1,
            duration,
            time,
            ResultAdType.blackScreen,
            slotType,
            queuePosition,
            currentSlotIsEnded = slotIsEnded
        )
    }

    /**
     * Same -1 ids as the black-screen case; currentSlotIsEnded is left to the Impression default.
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
