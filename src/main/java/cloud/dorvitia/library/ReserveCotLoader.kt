/*
 * Fetches the reserve model for one frame through the display controller. Each request sends the
 * created value of the last model fetched. A null result resets both cached values to -1.
 */
package cloud.dorvitia.library

import cloud.dorvitia.library.core.DisplayController
import cloud.dorvitia.library.model.ReserveCotBBDOModel

class ReserveCotLoader(
    private val frameId: Long,
    private val displayController: DisplayController
) {

    /**
     * -1 means nothing is cached; the first request sends it.
     */
    private var cachedCreated: Long = -1
    private var cachedId: Long = -1

    fun loadReserveCot(): ReserveCotBBDOModel? {
        val model = displayController.reserveCot(frameId, cachedCreated)
        if (model == null) {
            cachedId = -1
            cachedCreated = -1
        } else {
            cachedId = model.id
            cachedCreated = model.created
        }
        return model
    }
}
