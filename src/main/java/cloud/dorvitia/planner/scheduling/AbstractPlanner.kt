package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.model.GeoPosition

/**
 * Base planner which keeps its state in a [PlannerDataHolder].
 * */
abstract class AbstractPlanner<in G : GeoPosition>(
    private val dataHolder: PlannerDataHolder = PlannerDataHolder()
) : ResettablePlanner<G> {

    /**
     * Wipes every value the holder keeps, so planning starts again from an empty state.
     */
    override fun reset() {
        // Clear all stored data in data holder (data got previously...)
        dataHolder.reset()
    }
}
