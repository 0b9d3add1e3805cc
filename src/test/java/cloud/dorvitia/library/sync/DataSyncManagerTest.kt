/*
 * Drops the impression-limits table so that saveImpressionLimits throws, then checks that the
 * stored last-updated time was not advanced to the response's value.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.library.TestHost
import cloud.dorvitia.library.api.data.CampaignLimit
import cloud.dorvitia.library.api.data.CampaignsLimitResponse
import cloud.dorvitia.library.update
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Job 8's campaign limits as the sync stores them (DataSyncManager.saveImpressionLimits). */
class DataSyncManagerTest {
    @Test
    fun `limits that fail to store keep their last-updated time, so the next sync fetches them again`() {
        val host = TestHost("http://127.0.0.1:1/")
        val sql = host.factory.dataSyncManager
        host.update("drop table impession_limits")
        assertThrows<Exception> { sql.saveImpressionLimits(CampaignsLimitResponse(5, listOf(CampaignLimit(50, 1000, 1, 0)))) }
        // The value 5 from the failed response must not be stored; the getter still reports -1.
        assertEquals(-1L, sql.getLimitsLastUpdated())
    }
}
