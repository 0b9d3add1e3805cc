/*
 * Replaces and reads per-day time windows in the time_settings table. setNewTimeSettings takes a
 * map from id to settings lists and, in one transaction, replaces every row for each id.
 * loadTimeSettingsByAdId returns an id's rows only when adv_frame links that id to the given
 * frame.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.misc.TransactionManager
import com.j256.ormlite.support.ConnectionSource

import java.sql.SQLException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TimeSettingsDao(connectionSource: ConnectionSource) : BaseDaoImpl<TimeSettingsModel, String>(connectionSource, TimeSettingsModel::class.java) {
    private val log: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * Serializes calls on this DAO so their delete and insert steps do not interleave.
     */
    @Synchronized
    fun setNewTimeSettings(timeHash: Map<Long, List<TimeSettingsModel?>?>) {

        try {
            TransactionManager.callInTransaction(connectionSource) {
                for ((id, settingsList) in timeHash) {
                    val deleteBuilder = deleteBuilder()
                    // Deleting first means an id mapped to null or to an empty list ends with no
                    // rows.
                    deleteBuilder.where().eq("id", id)
                    deleteBuilder.delete()
                    if (settingsList != null) {
                        for (settings in settingsList) {
                            // one row per listed day
                            val days = settings?.days
                            if (days != null) {
                                for (day in days) {
                                    val timeSettings = TimeSettingsModel()
                                    timeSettings.id = id
                                    timeSettings.start = settings.start
                                    timeSettings.end = settings.end
                                    timeSettings.day = day.toInt()
                                    // createOrUpdate keys on id_, so a repeated day collapses into
                                    // one row; for example, id 7, start 480, end 1020 and days [1,
                                    // 3] give two rows.
                                    createOrUpdate(timeSettings)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e:SQLException){
            log.error("Unable set NewTimeSettings error ",e)
            // The transaction has rolled back by the time this is rethrown.
            throw e
        }
    }

    fun loadTimeSettingsByAdId(id: Long, frameId: Long): MutableList<TimeSettingsModel> {
        // Because of the inner join, each matching adv_frame row adds another copy of the time
        // row.
        return this.queryRaw("""
                SELECT ts.*
                FROM time_settings ts
                INNER JOIN adv_frame
                ON ts.id = adv_frame.advertisementId
                WHERE ts.id = $id AND adv_frame.frameId = $frameId;
            """, this.rawRowMapper).results
    }
}
