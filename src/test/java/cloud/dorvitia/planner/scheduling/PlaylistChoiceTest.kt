/*
 * Checks which playlist the fixed and repeating planners choose for a given time, and how they
 * play that playlist's slots. FakeRepository supplies the playlists, the ads and an optional
 * server media plan. Fixed playlists are matched by an inclusive start and end, repeating ones by
 * weekday and local seconds of day. The fallback playlist is used when nothing matches.
 */
package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.model.GeoPosition
import cloud.dorvitia.planner.model.Impression
import cloud.dorvitia.planner.model.PlaylistSlot
import cloud.dorvitia.planner.model.PlaylistSlotType
import cloud.dorvitia.planner.model.RepeatablePlaylist
import cloud.dorvitia.planner.model.ResultAdType
import java.time.LocalDateTime
import java.util.TimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PlaylistChoiceTest {

    private val ads = listOf(ad(11), ad(12), ad(13), ad(14), ad(21), ad(22))

    @Test
    fun `a fixed schedule plays the first playlist whose inclusive time window holds the time, else the fallback`() {
        val planner = fixedPlanner(FakeRepository(
            playlists = listOf(fixedPlaylist(1, 1000, 2000, fixed(11)), fixedPlaylist(2, 1500, 3000, fixed(12))),
            fallbackPlaylist = fixedPlaylist(3, 0, 0, fixed(13)),
            ads = ads
        ))

        // 2000 is the end of playlist 1 and also inside playlist 2, so the first match wins; 2500
        // fits only playlist 2; 3001 is past both, so the fallback plays.
        assertEquals(listOf(11L, 12L, 13L), planner.play(2000, 2500, 3001).map { it.id })
        // With no playlists and no fallback, the planner returns a 3 s blackScreen impression
        // whose id fields are -1.
        assertEquals(
            Impression(-1, -1, 3 * SEC, 2000, ResultAdType.blackScreen, PlaylistSlotType.random, -1),
            fixedPlanner(FakeRepository()).play(2000).single()
        )
    }

    @Test
    fun `a repeating schedule matches weekday (Monday 1 to Sunday 7, 0 for every day) and local seconds of day`() {
        fun playlist(id: Long, day: Int, from: Int, to: Int, adId: Long) = RepeatablePlaylist(id, day, from, to, 0, listOf(fixed(adId)))
        val planner = RepeatablePlaylistPlanner<GeoPosition>(0, FakeRepository(
            playlists = listOf(playlist(1, 3, 36000, 37800, 11), playlist(2, 7, 36000, 37800, 12), playlist(3, 0, 39600, 43200, 13)),
            fallbackPlaylist = playlist(4, 0, 0, 0, 14),
            ads = ads
        ), PlannerDataHolder())
        // 3 January 2024 is a Wednesday, 7 January a Sunday; the zone is not UTC, so UTC seconds would miss.
        val kolkata = TimeZone.getTimeZone("Asia/Kolkata")
        fun at(day: Int, hour: Int) = LocalDateTime.of(2024, 1, day, hour, 0).atZone(kolkata.toZoneId()).toInstant().toEpochMilli()
        val zone = TimeZone.getDefault()
        // The default zone is set to the one the times were built in and restored in finally, so
        // later tests run in their usual zone.
        TimeZone.setDefault(kolkata)
        try {
            // At 13:00 no playlist matches, so the fallback's ad 14 plays.
            assertEquals(listOf(11L, 12L, 13L, 14L), planner.play(at(3, 10), at(7, 10), at(3, 11), at(3, 13)).map { it.id })
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun `a playlist of autoRange slots only follows the server media plan, any other slot makes it walk its slots`() {
        val autoRange = PlaylistSlot(PlaylistSlotType.autoRange, availableDuration = 30 * SEC)
        fun fixedSchedule(slots: List<PlaylistSlot>) = fixedPlanner(FakeRepository(
            fallbackPlaylist = fixedPlaylist(1, 0, 0, *slots.toTypedArray()), ads = ads, mediaPlan = arrayOf(21L, 22L)
        ))
        fun repeatingSchedule(slots: List<PlaylistSlot>) = RepeatablePlaylistPlanner<GeoPosition>(0, FakeRepository(
            fallbackPlaylist = RepeatablePlaylist(1, 0, 0, 0, 0, slots), ads = ads, mediaPlan = arrayOf(21L, 22L)
        ), PlannerDataHolder())

        // Both planner types must behave the same way for both playlists.
        for (schedule in listOf(::fixedSchedule, ::repeatingSchedule)) {
            // A playlist of only autoRange slots cycles the plan 21, 22, 21, each reported as slot
            // 0 with the ad's own 10 s duration.
            assertEquals(
                listOf("21 common slot 0 10000ms", "22 common slot 0 10000ms", "21 common slot 0 10000ms"),
                schedule(listOf(autoRange, autoRange)).play(T0, T0 + 10 * SEC, T0 + 20 * SEC).map { it.brief() }
            )
            // A single fixed slot makes the planner walk its slots, so ad 11 plays first instead
            // of the plan.
            assertEquals(11L, schedule(listOf(fixed(11), autoRange)).play(T0).single().id)
        }
    }
}
