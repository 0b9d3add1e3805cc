/*
 * Holds a polygon as an ordered list of Positions plus an integer checkSum.
 */
package cloud.dorvitia.library.api.data

import cloud.dorvitia.api.server.v1_2.data.Position

data class GeoSettings(
    val polygon: List<Position>,
    val checkSum: Int
)
