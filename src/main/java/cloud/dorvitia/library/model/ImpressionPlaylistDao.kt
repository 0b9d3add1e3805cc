/*
 * Stores playlist rows keyed by their numeric id. `savePlaylists` either replaces the whole table
 * or merges into it, and `playlist` looks up one row by id.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource

class ImpressionPlaylistDao(connectionSource: ConnectionSource) :
    BaseDaoImpl<ImpressionPlaylistsModel, Long>(
        connectionSource,
        ImpressionPlaylistsModel::class.java
    ) {

    @Synchronized
    fun savePlaylists(list: List<ImpressionPlaylistsModel>, isDeleted: Boolean = false) {
        // With `isDeleted` set, every existing row is removed and the list is inserted fresh.
        // Without it, rows are upserted and rows absent from the list remain.
        if (isDeleted)
            this.deleteBuilder().delete()
        list.forEach {
            if (isDeleted)
                this.create(it)
            else
                this.createOrUpdate(it)
        }
    }


    /**
     * Returns null when no playlist has this id.
     */
    fun playlist(id: Long): ImpressionPlaylistsModel? {
        val queryBuilder = queryBuilder()
        queryBuilder.where().eq("id", id)
        return queryBuilder.queryForFirst()
    }
}
