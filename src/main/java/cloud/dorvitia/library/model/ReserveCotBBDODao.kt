/*
 * Stores reserve entries and picks which one a frame should show next. saveData makes the table
 * match the given list. getReserveAdvertisements first reads the frame's newest created value. It
 * then queries the oldest entry created after the given one that is active now by date range and
 * by the time-of-day window in cot_time_settings. When the given entry is already the newest, it
 * starts again from the oldest.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.planner.factory.DayTimeCalculator
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.TimeZone

class ReserveCotBBDODao(connectionSource: ConnectionSource) :
    BaseDaoImpl<ReserveCotBBDOModel, Long>(connectionSource, ReserveCotBBDOModel::class.java) {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(this::class.java)
    }

    @Synchronized
    fun saveData(list: List<ReserveCotBBDOModel>) {
        val currentAd = list.map {
            it.id
        }

        val deleteBD = deleteBuilder()
        // Rows whose id is missing from the list are deleted; the listed rows are then inserted or
        // updated, so existing ids are kept.
        deleteBD.where().notIn("id", currentAd)
        deleteBD.delete()

        list.forEach { createOrUpdate(it) }
    }

    fun getReserveAdvertisements(frame: Long, created: Long): ReserveCotBBDOModel? {
        val time = System.currentTimeMillis()

        // Seconds since midnight in the device time zone, compared with cts.start and cts.end in
        // the query.
        val dayTime = DayTimeCalculator.getWeekdayAndSecondsOfDay(time, TimeZone.getDefault()).second

        var from = created
        var maxCreatedVal: Long = -1

        val maxCreated = queryRaw("select max(created) from reserve_cot where frame = $frame")
        maxCreated?.firstResult?.let {
            log.debug("maxCreatedArray {}", it.joinToString(";"))
            // If the frame has no rows, max(created) yields null, so a null first column also
            // leads to return null below.
            if (it.isEmpty()) {
                return null
            }

            it[0]?.let { maxCreatedText ->
                log.debug("maxCreatedVal {}", maxCreatedText)
                maxCreatedVal = maxCreatedText.toLong()
                // The newest reserve was already shown, start again from the oldest one
                if (maxCreatedVal == created) {
                    // Any entry with created > -1 now qualifies. For example, with created values
                    // 100, 200 and 300, passing 200 returns 300, and passing 300 returns 100.
                    from = -1
                }
            } ?: return null

        } ?: return null

        val sql = """
            select rc.*
            from reserve_cot rc
                     inner join cot_time_settings cts on rc.id = cts.cotId
            where rc.frame = $frame
              and rc.startDate <= $time
              and rc.endDate >= $time
              AND rc.created > $from
              and cts.start <= $dayTime
              and cts.end >= $dayTime
            order by rc.created asc limit 1

        """

        return queryRaw(sql, rawRowMapper).firstResult
    }
}
