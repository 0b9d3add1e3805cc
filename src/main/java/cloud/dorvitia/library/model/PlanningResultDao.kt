/*
 * Reads and writes per-frame arrays of entry ids in planning_result through ORMLite. A row is
 * active at a time when startTimeStamp <= time and endTimeStamp is null or greater. getData
 * returns one frame's active row, and getAdvIdArray merges the active rows of all frames.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.misc.TransactionManager
import com.j256.ormlite.support.ConnectionSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Calendar

class PlanningResultDao(connectionSource: ConnectionSource) :
    BaseDaoImpl<PlanningResultModel, Long>(connectionSource, PlanningResultModel::class.java) {
    private val log: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * The instance lock stops concurrent saves on this DAO from interleaving their deletes and
     * inserts.
     */
    @Synchronized
    fun saveData(list: List<PlanningResultModel>, frameId: Long) {
        // Old rows for the frame are removed first so the new list fully replaces them; the delete
        // and the inserts run in one transaction, so a failed insert keeps the old rows.
        TransactionManager.callInTransaction(connectionSource) {
            val d = deleteBuilder()
            d.where().eq("frameId", frameId)
            val del = d.delete()
            log.debug("Delete {} parts for frame {}", del, frameId)
            log.debug("Start save mediaParts for frame {}", frameId)
            list.forEach {
                create(it)
            }
        }
        log.debug("Finish save mediaParts for frame {}", frameId)
    }

    fun getData(frameId: Long, time: Long): Pair<Long?, Array<Long>>? {
        val b = queryBuilder()
        val w = b.where()
        w.and(
            w.eq("frameId", frameId),
            w.le("startTimeStamp", time),
            w.or(
                w.isNull("endTimeStamp"),
                w.gt("endTimeStamp", time)
            )
        )
        b.orderBy("startTimeStamp", true)
        // Sorting by ascending start time makes the earliest-starting active row win. The result
        // is null when no row matches, and a null first value means the row has no end.
        return w.queryForFirst()?.let { Pair(it.endTimeStamp, it.entries) }
    }

    fun getAdvIdArray(unixTime: Long): List<Long> {
        // Adds the default time zone's raw offset in ms before comparing, since ZONE_OFFSET leaves
        // out daylight saving. For example, 7200000 is added at UTC+2.
        val time = unixTime + Calendar.getInstance().get(Calendar.ZONE_OFFSET)
        val ret = arrayListOf<Long>()
        val b = queryBuilder()
        val w = b.where()
        w.and(
            w.le("startTimeStamp", time),
            w.or(
                w.isNull("endTimeStamp"),
                w.gt("endTimeStamp", time)
            )
        )
        b.orderBy("startTimeStamp", true)

        w.query().map { it.entries }.forEach {
            ret.addAll(it)
        }
        // distinct keeps the first occurrence of each id, so ids stay in row start order.
        return ret.distinct()
    }
}
