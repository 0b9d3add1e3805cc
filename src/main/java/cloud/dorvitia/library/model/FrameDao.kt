/*
 * Wraps an ORMLite DAO for FrameModel rows keyed by a String. saveFrames replaces the whole table.
 * The other methods read all rows, only the frame ids, or one frame's display size.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.api.server.v1_2.data.DisplaySize

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.dao.RawRowMapper
import com.j256.ormlite.support.ConnectionSource

import java.sql.SQLException

class FrameDao(connectionSource: ConnectionSource) : BaseDaoImpl<FrameModel, String>(connectionSource, FrameModel::class.java) {

    /**
     * Locks on this DAO instance so concurrent saves don't interleave, then clears every row
     * before inserting the new list.
     */
    @Synchronized
    fun saveFrames(frames: List<FrameModel>) {
        deleteBuilder().delete()
        frames.forEach {
            create(it)
        }
    }

    @Throws(SQLException::class)
    fun getAllFrames(): List<FrameModel> {
        return queryForAll()
    }

    @Throws(SQLException::class)
    fun getFramesIds(): List<Long> {
        // The mapper parses the first column with toLong, which throws NumberFormatException on
        // non-numeric text.
        val results = queryRaw(
            "select frameId from frames",
            RawRowMapper { _, resultColumns ->
                resultColumns[0].toLong()
            }

        ).results
        return results
    }

    fun getFrameSizeById(frameId: Long): DisplaySize {
        val queryBuilder = queryBuilder()
        queryBuilder.where().eq("frameId", frameId)
        val frame =  queryBuilder.queryForFirst()
        // When no row matches, or either dimension is null, that dimension falls back to -1.
        return DisplaySize(frame?.width?:-1, frame?.height?:-1)
    }
}
