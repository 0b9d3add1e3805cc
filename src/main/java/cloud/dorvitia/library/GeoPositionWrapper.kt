/*
 * Adapts an API Position to GeoPosition, reading lon and lat once.
 */
package cloud.dorvitia.library

import cloud.dorvitia.api.server.v1_2.data.Position
import cloud.dorvitia.planner.model.GeoPosition

class GeoPositionWrapper(val position: Position) : GeoPosition {
	override val lon = position.lon
	override val lat = position.lat
}
