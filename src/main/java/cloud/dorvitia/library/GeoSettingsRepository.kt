/*
 * Runs spatial SQL against the geo_settings table, whose rows hold an id, a checksum and a
 * polygon, and passes every call on to the wrapped SpatiaLite connection. The class also
 * implements that same connection interface: its overrides catch and log errors, and return
 * fallback values instead of throwing. Lookups go through its own executeQuery, so a failed lookup
 * reads as "no match". insertPolygons calls the provider directly, so its failures reach the
 * caller.
 */
package cloud.dorvitia.library

import cloud.dorvitia.api.server.v1_2.data.Position
import cloud.dorvitia.commonapi.ISpatiaLiteConnection
import cloud.dorvitia.library.api.data.GeoSettings
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GeoSettingsRepository(private val spatialProvider: ISpatiaLiteConnection) :
    ISpatiaLiteConnection {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)


    /**
     * Collects the distinct ids whose polygon contains the point. The point is written latitude
     * first, in the same order insertPolygons uses for vertices. A null position or any error
     * gives an empty set.
     */
    fun getAdvertisementIds(position: Position?): HashSet<Long> {
        val ids = HashSet<Long>()
        try {
            if (position != null) {
                val query =
                    "SELECT DISTINCT id FROM geo_settings WHERE within(GeomFromText('POINT(${position.lat} ${position.lon})')," +
                            "geo_settings.polygon);"
                val result = executeQuery(query)
                result.forEach {
                    // Parses the first column. A non-numeric value throws, and the catch below
                    // keeps only the ids added before it.
                    ids.add(it.first().toLong())
                }
            }
        } catch (e: Exception) {
            logger.error("Unable get advertisements in current area", e)
        }
        return ids
    }

    /**
     * Returns advertisementId when that row's polygon contains the position, otherwise null;
     * errors are logged and also give null.
     */
    fun findAdvertisementId(advertisementId: Long, position: Position): Long? {
        val ids = HashSet<Long>()
        try {
            val query =
                "SELECT id FROM geo_settings WHERE id=$advertisementId and within(GeomFromText('POINT(${position.lat} ${position.lon})')," +
                        "geo_settings.polygon);"
            executeQuery(query).forEach {
                ids.add(it.first().toLong())
            }
        } catch (e: Exception) {
            logger.error("Unable get advertisement with id={} in current area", advertisementId, e)
        }

        // The query filters on a single id, so any element here equals advertisementId.
        return if (ids.isEmpty()) null else ids.first()
    }


    /**
     * For each key, deletes every existing row and then inserts one row per non-null GeoSettings.
     * A null list only deletes. Errors are logged and rethrown, unlike the other methods here.
     */
    fun insertPolygons(geoSettingsByAdvertisement: Map<Long, List<GeoSettings?>?>) {
        try {
            logger.debug("Insert new polygon")
            for ((key, value) in geoSettingsByAdvertisement) {
                val deleteQuery = "DELETE FROM geo_settings WHERE id = $key;"
                spatialProvider.updateQuery(deleteQuery)
                value?.forEach {
                    if (it != null) {
                        val polyToInsert = StringBuilder()
                        it.polygon.forEach { point ->
                            polyToInsert.append("${point.lat} ${point.lon}, ")
                        }
                        // Removes the trailing ", " and closes the ring text: vertices a b and c d
                        // give "a b, c d))". An empty polygon makes the substring end -2, which
                        // throws.
                        val finalPolygon = polyToInsert.substring(0, polyToInsert.length - 2) + "))"
                        val query =
                            "INSERT INTO geo_settings (id, check_sum, polygon) VALUES ($key, ${it.checkSum}, GeomFromText('POLYGON(($finalPolygon', 4326));"
                        spatialProvider.updateQuery(query)
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("Unable insertNewPolygon: ", e)
            throw e
        }
    }

    /**
     * Errors are logged, not rethrown.
     */
    fun clearGeoSettings() {
        try {
            spatialProvider.updateQuery("DELETE FROM geo_settings;")
        } catch (e: Exception) {
            logger.error("Unable clear geoSettings table", e)
        }
    }

    override fun closeConnection() {
        try {
            spatialProvider.closeConnection()
        } catch (e: Exception) {
            logger.error("Unable close geoSetting connect", e)
        }
    }

    override fun openConnection() {
        try {
            spatialProvider.openConnection()
        } catch (e: Exception) {
            logger.error("Unable open connection geoSettings", e)
        }
    }

    /**
     * On failure, logs the query and returns 1.
     */
    override fun updateQuery(query: String): Int {
        return try {
            spatialProvider.updateQuery(query)
        } catch (e: Exception) {
            logger.error("Error with query {}", query, e)
            1
        }
    }

    /**
     * On failure, returns an empty list, so callers cannot tell a failed query from a query with
     * no match.
     */
    override fun executeQuery(query: String): List<List<String>> {
        return try {
            spatialProvider.executeQuery(query)
        } catch (e: java.lang.Exception) {
            logger.error("Error with query {}", query, e)
            emptyList()
        }
    }
}
