/*
 * Checks which campaigns and ads the planner repository ScheduleFixedPlaylists picks for a time
 * and a position, over the real player DB and SpatiaLite DB of a TestHost. Data goes in through
 * DataSyncManager and registerMedia, as the sync and download paths feed it, and is read back with
 * findCampaigns, selectResult and getCurrentCampaign. The second test holds an exclusive lock on
 * the geo DB from another connection, so the polygon insert must throw.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.api.server.v1_2.data.Frame
import cloud.dorvitia.api.server.v1_2.data.Position
import cloud.dorvitia.library.GeoPositionWrapper
import cloud.dorvitia.library.GeoSettingsRepository
import cloud.dorvitia.library.ScheduleFixedPlaylists
import cloud.dorvitia.library.TestHost
import cloud.dorvitia.library.api.data.Advertisement
import cloud.dorvitia.library.api.data.AdvertisementsNew
import cloud.dorvitia.library.api.data.Campaign
import cloud.dorvitia.library.api.data.CampaignLimit
import cloud.dorvitia.library.api.data.CampaignsLimitResponse
import cloud.dorvitia.library.api.data.GeoSettings
import cloud.dorvitia.library.api.data.TimeSettings
import cloud.dorvitia.library.sync.DisplayManager
import cloud.dorvitia.planner.scheduling.FallbackSelection
import cloud.dorvitia.planner.scheduling.PrimarySelection
import java.io.File
import java.sql.DriverManager
import java.net.URI
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The campaign and advertisement queries the planners rest on (CampaignDao, AdvertisementDao, the
 * SpatiaLite zone query of GeoSettingsRepository), fed and read the way the library does: the data
 * saved by DataSyncManager as from an advertisements answer, media registered as DownloadService
 * does, read through the planner repository DisplayManager builds per frame.
 */
class CampaignGeoQueryTest {
    private val day = LocalDate.of(2026, 12, 16)
    /**
     * Converts an hour on a date into epoch milliseconds in the system zone, so campaign windows
     * and query times use the same clock.
     */
    private fun at(hour: Int, date: LocalDate = day) = date.atTime(LocalTime.of(hour, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * inBerlin lies inside the square berlin (latitude 52 to 53, longitude 13 to 14, first point
     * repeated to close the ring); inMunich lies outside it.
     */
    private val inBerlin = Position(52.5, 13.4)
    private val inMunich = Position(48.1, 11.6)
    private val berlin = listOf(Position(52.0, 13.0), Position(52.0, 14.0), Position(53.0, 14.0), Position(53.0, 13.0), Position(52.0, 13.0))

    /**
     * The media URL built from the id is the one registerMedia gets below, and frame 11 is the
     * frame the repository is built for.
     */
    private fun ad(id: Long, geo: List<GeoSettings>? = null, time: List<TimeSettings>? = null) =
        Advertisement(id, "ad$id", time, geo, listOf(FrameDTO(11, null, "http://media/$id.mp4", null, null)),
            URI("http://media/$id.mp4"), "video", true, 10, 0, 1, null, emptyList(), null, null)

    /**
     * Each campaign runs from midnight before day to midnight after it.
     */
    private fun campaign(id: Long, vararg ads: Advertisement, plug: Boolean = false) =
        Campaign(id, "c$id", at(0, day.minusDays(1)), at(0, day.plusDays(1)), plug, false, false, "uniform", ads.toList(), null, null, null)

    @Test
    fun `campaigns and ads are chosen by time window, geo zone, limits and loaded files`() {
        val host = TestHost("http://127.0.0.1:9/")
        val factory = host.factory
        factory.saveFramesList(mutableListOf(Frame(11, 0, 0, 0, 1920, 1080, emptyList(), null, null, null, "", null)))
        // 11:00 to 12:00 as seconds of day, on day's weekday only (value 1 for Monday to 7 for
        // Sunday).
        val elevenToNoon = TimeSettings(11 * 3600, 12 * 3600, listOf(day.dayOfWeek.value))
        factory.dataSyncManager.saveAdvertisements(AdvertisementsNew(0, 3, listOf(
            campaign(1, ad(101), ad(102, geo = listOf(GeoSettings(berlin, 1))), ad(103, time = listOf(elevenToNoon)), ad(104)),
            campaign(2, ad(201), plug = true),
            campaign(3, ad(301)))), 0, emptyList())
        factory.dataSyncManager.saveImpressionLimits(CampaignsLimitResponse(0, listOf(CampaignLimit(1, 100, 11, 0))))
        // Every ad but 104 has its file.
        for (id in listOf(101L, 102, 103, 201, 301)) {
            val file = File(host.root, "$id.mp4").apply { writeText("x") }
            factory.displayController.registerMedia("http://media/$id.mp4", file.absolutePath, true, 1)
        }

        val databaseManager = (factory.displayController as DisplayManager).databaseManager
        val repository = ScheduleFixedPlaylists(GeoSettingsRepository(host.db.spatialDbConnection), databaseManager, ScheduleDataModel(), 11, factory.displayController)
        fun chosen(time: Long, position: Position?) = repository.findCampaigns(time, position?.let { GeoPositionWrapper(it) })
            .associate { c -> c.id to c.advertisements.map { it.id }.toSet() }

        // At 11:00 in the zone: 101, 102 inside its polygon and 103 inside its hour; only campaign
        // 1 comes back.
        assertEquals(mapOf(1L to setOf(101L, 102L, 103L)), chosen(at(11), inBerlin))
        // At 13:00 outside the zone, 102 fails its polygon and 103 its hour.
        assertEquals(mapOf(1L to setOf(101L)), chosen(at(13), inMunich))
        // With no position, the geo-bound 102 is left out.
        assertEquals(mapOf(1L to setOf(101L, 103L)), chosen(at(11), null))
        // The campaign runs from its start up to, not including, its end.
        assertEquals(emptyMap<Long, Set<Long>>(), chosen(at(11, day.minusDays(2)), inBerlin))
        // The end instant itself is excluded.
        assertEquals(emptyMap<Long, Set<Long>>(), chosen(at(0, day.plusDays(1)), inBerlin))

        // A geo-bound ad asked for by id: shown inside its zone, a fallback outside it.
        assertEquals(102L, (repository.selectResult(102, GeoPositionWrapper(inBerlin), false) as PrimarySelection).advertisement?.id)
        val outside = repository.selectResult(102, GeoPositionWrapper(inMunich), false)
        assertTrue(outside is FallbackSelection)
        assertNull(outside.advertisement)

        // The plug campaign 2 is the current one.
        assertEquals(2L, repository.getCurrentCampaign()?.id)
    }

    @Test
    fun `polygons that cannot be written fail the save`() {
        val host = TestHost("http://127.0.0.1:9/")
        // The geo connection is opened before the lock is taken.
        val geo = host.db.spatialDbConnection.apply { openConnection() }
        // A second connection holds BEGIN EXCLUSIVE until use closes it, so the repository cannot
        // write the polygon.
        DriverManager.getConnection("jdbc:sqlite:${File(host.root, "geo.sqlite").absolutePath}").use { other ->
            other.createStatement().execute("BEGIN EXCLUSIVE")
            assertThrows(Exception::class.java) { GeoSettingsRepository(geo).insertPolygons(mapOf(102L to listOf(GeoSettings(berlin, 1)))) }
        }
    }
}
