/*
 * Rebuilds the schedule_frame link table from incoming schedules. All rows are deleted, then one
 * row is created per frame id of each schedule, linking it to that schedule's id.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.library.api.data.ImpressionSchedule
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ScheduleFrameDao(connectionSource: ConnectionSource) :
    BaseDaoImpl<ScheduleFrameModel, String>(connectionSource, ScheduleFrameModel::class.java) {
    val log: Logger = LoggerFactory.getLogger(this::class.java)

    @Synchronized
    fun saveData(impressionScheduleList: List<ImpressionSchedule>) {
        deleteBuilder().delete()

        impressionScheduleList.forEach { schedule ->
            schedule.framesId.forEach {
                // One row per frame and schedule pair, with its id composed by the model's getter.
                val frameScheduleTable = ScheduleFrameModel()
                frameScheduleTable.frameId = it.toLong()
                frameScheduleTable.scheduleId = schedule.id

                this.create(frameScheduleTable)
            }
        }
    }
}
