/*
 * Checks how FixedPlaylistPlanner mixes campaign ads and the plug campaign into the slots of a
 * fallback playlist, with campaign() setting a per-minute play count. Each test asks for
 * impressions at chosen times and compares the ids shown.
 */
package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.model.PlaylistSlot
import cloud.dorvitia.planner.model.PlaylistSlotType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CampaignSchedulerTest {

    private val random = PlaylistSlot(PlaylistSlotType.random)

    @Test
    fun `a campaign plays its per-minute count round-robin, the plug fills in until its next window`() {
        val ads = listOf(ad(101, 100, 30 * SEC), ad(102, 100, 30 * SEC), ad(103, 100, 30 * SEC))
        val planner = slotPlanner(random, campaigns = listOf(campaign(100, perMinute = 2, ads = ads)), plug = plug(ad(901, 900)))

        val shown = planner.play(T0, T0 + 30 * SEC, T0 + 50 * SEC, T0 + 60 * SEC)

        // At T0 and T0+30s, ads 101 and 102 use up the minute's count of 2, so plug ad 901 fills
        // in at T0+50s; the new window at T0+60s plays 103.
        assertEquals(listOf(101L, 102L, 901L, 103L), shown.map { it.id })
    }

    @Test
    fun `a gluing campaign plays all its ads in one slot, each lowering the limit, and stops when it runs out`() {
        fun glued(limit: Int): List<Long> {
            val ads = listOf(ad(201, 200), ad(202, 200), ad(203, 200))
            val planner = slotPlanner(
                random, fixed(11),
                ads = listOf(ad(11)),
                campaigns = listOf(campaign(200, perMinute = 1, ads = ads, limit = limit, gluing = true)),
                plug = plug(ad(901, 900))
            )
            return planner.play(T0, T0 + 10 * SEC, T0 + 20 * SEC, T0 + 30 * SEC).map { it.id }
        }

        assertEquals(listOf(201L, 202L, 203L, 11L), glued(limit = 10))
        // With limit 2, the third glued ad gives way to the plug, and the fixed slot still plays
        // ad 11.
        assertEquals(listOf(201L, 202L, 901L, 11L), glued(limit = 2))
    }
}
