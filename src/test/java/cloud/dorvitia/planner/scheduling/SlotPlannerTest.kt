/*
 * Checks the order of impressions a slot planner gives. Each test builds a planner from playlist
 * slots, ads, a plug and campaigns, then calls play with a series of epoch-millisecond times. It
 * then compares the results, either as brief strings or as whole Impression values. The expected
 * values pin down slot order, wrap-around, plug fallback and black-screen lengths.
 */
package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.model.Impression
import cloud.dorvitia.planner.model.PlaylistSlot
import cloud.dorvitia.planner.model.PlaylistSlotType
import cloud.dorvitia.planner.model.ResultAdType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SlotPlannerTest {

    @Test
    fun `slots play in order and wrap, an autoRange slot holding until its milliseconds are filled`() {
        val planner = slotPlanner(
            fixed(11),
            PlaylistSlot(PlaylistSlotType.programmatic, availableDuration = 15 * SEC),
            PlaylistSlot(PlaylistSlotType.autoRange, availableDuration = 25 * SEC),
            fixed(12),
            ads = listOf(ad(11), ad(12)),
            plug = plug(ad(901, 900), ad(902, 900))
        )

        // Each time is the previous one plus the last impression's length. Slot 0 runs 10 s from
        // T0 and the programmatic slot runs 15 s to T0+25. In the 25 s autoRange slot, 901 and 902
        // take 10 s each, which leaves 5 s at T0+45. Slot 3 starts at T0+50, and T0+60 wraps back
        // to slot 0.
        val shown = planner.play(T0, T0 + 10 * SEC, T0 + 25 * SEC, T0 + 35 * SEC, T0 + 45 * SEC, T0 + 50 * SEC, T0 + 60 * SEC)

        assertEquals(
            listOf(
                "11 common slot 0 10000ms",
                "-1 programmatic slot 1 15000ms",
                "901 plug slot 2 10000ms",
                "902 plug slot 2 10000ms",
                "-1 blackScreen slot 2 5000ms", // no plug fits the 5 s left, black fills them
                "12 common slot 3 10000ms",
                "11 common slot 0 10000ms"
            ),
            shown.map { it.brief() }
        )
    }

    @Test
    fun `a fixed slot whose ad is missing asks for it and falls back to the plug, then to a black screen`() {
        val repository = FakeRepository(
            fallbackPlaylist = fixedPlaylist(1, 0, 0, fixed(11)),
            plug = plug(ad(901, 900), ad(902, 900))
        )

        val shown = fixedPlanner(repository).play(T0, T0 + 10 * SEC)

        assertEquals(listOf("901 plug slot 0 10000ms", "902 plug slot 0 10000ms"), shown.map { it.brief() })
        // Ad 11 is requested again on each of the two plays, since it is still missing the second
        // time.
        assertEquals(listOf(11L, 11L), repository.loadRequests)
        // With no plug given, the missing fixed ad gives a 3 s black screen.
        assertEquals(
            Impression(-1, -1, 3 * SEC, T0, ResultAdType.blackScreen, PlaylistSlotType.fixed, 0),
            slotPlanner(fixed(11)).play(T0).single()
        )
    }

    @Test
    fun `campaign black screens last 10 s and 3 s, counted in milliseconds`() {
        val random = PlaylistSlot(PlaylistSlotType.random)
        // Nothing to show at all: 10 s.
        assertEquals(
            Impression(-1, -1, 10 * SEC, T0, ResultAdType.blackScreen, PlaylistSlotType.random, 0),
            slotPlanner(random).play(T0).single()
        )

        // The campaign's two plays have filled this minute and there is no plug: 3 s.
        val paced = campaign(100, perMinute = 2, ads = listOf(ad(101, 100, 30 * SEC), ad(102, 100, 30 * SEC)))
        // Ads 101 and 102, 30 s each, play at T0 and T0+30 and reach the limit of 2 per minute.
        // The play at T0+50, still inside that minute, gets black.
        assertEquals(
            Impression(-1, -1, 3 * SEC, T0 + 50 * SEC, ResultAdType.blackScreen, PlaylistSlotType.random, 0),
            slotPlanner(random, campaigns = listOf(paced)).play(T0, T0 + 30 * SEC, T0 + 50 * SEC).last()
        )
    }
}
