/*
 * Read-only contract for anything exposing latitude and longitude.
 */
package cloud.dorvitia.planner.model

interface GeoPosition {
    val lat: Double
    val lon: Double
}
