/*
 * Saves playlist slots so that each playlist named in the list keeps only the given slots.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.sql.SQLException

class PlaylistSlotDao(connectionSource: ConnectionSource) :
    BaseDaoImpl<PlaylistSlotModel, Long?>(connectionSource, PlaylistSlotModel::class.java) {
    private val log: Logger = LoggerFactory.getLogger(javaClass)

    @Synchronized
    fun saveSlots(list: List<PlaylistSlotModel>, isDeleted: Boolean = false) {
        try {
            // With isDeleted set, the whole table is emptied first, so only the given slots
            // remain.
            if (isDeleted) {
                deleteBuilder().delete()
            }
            // Each distinct playlistID loses its stored slots, while playlists absent from the
            // list keep theirs.
            list.map { it.playlistID }.distinct().forEach {
                val d = deleteBuilder()
                d.where().eq("playlistID", it)
                d.delete()
            }
            list.forEach {
                // A plain insert is enough once the table is empty; otherwise createOrUpdate
                // covers an id still stored under another playlist.
                if (isDeleted) {
                    create(it)
                } else {
                    createOrUpdate(it)
                }
            }
        } catch (exception: SQLException) {
            log.error("Unable saveSlots ", exception)
        }
    }
}
