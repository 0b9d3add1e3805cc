/*
 * saveSchedule clears every stored schedule row and then inserts each given item, holding the
 * instance lock so that concurrent saves don't interleave.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource

class PlaylistScheduleDao(connectionSource: ConnectionSource) :
    BaseDaoImpl<PlaylistScheduleModel, String?>(connectionSource, PlaylistScheduleModel::class.java) {
    @Synchronized
    fun saveSchedule(list: List<PlaylistScheduleModel>) {
        deleteBuilder().delete()
        list.forEach {
            this.create(it)
        }
    }
}
