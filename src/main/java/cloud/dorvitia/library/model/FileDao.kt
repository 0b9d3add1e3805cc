/*
 * Stores file rows through ORMLite and removes them in two stages: marking sets deletedTime to
 * now, unmarking clears it, and loadFilesToDelete returns rows marked long enough ago for callers
 * to delete. Files match by their own id or by mediaId.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class FileDao(connectionSource: ConnectionSource) : BaseDaoImpl<FileModel, String>(connectionSource, FileModel::class.java) {
    private val log: Logger = LoggerFactory.getLogger(this.javaClass)

    /**
     * Removes rows at once, bypassing the deletedTime marking; the deleted count is only logged.
     */
    fun deleteFilesByMedia(mediaId: String) {
        log.debug("Deleted files by Media Id {}", mediaId)
        val deleteBuilder = deleteBuilder()
        deleteBuilder.where().eq("mediaId", mediaId)
        val delete = deleteBuilder.delete()
        log.debug("Deleted files count = {} by Media Id {}", delete, mediaId)
    }

    fun getFilesByMediaId(id: String): List<FileModel> {
        val queryBuilder = queryBuilder()
        queryBuilder.where().eq("mediaId", id)
        return queryBuilder.query()
    }

    /**
     * Synchronized keeps two saves on this DAO from interleaving; each file is inserted or
     * replaced by its id.
     */
    @Synchronized
    fun saveFile(fileModelsList: List<FileModel>) {
        for (fileModel in fileModelsList) {
            log.debug("Save {}", fileModel.toString())
            createOrUpdate(fileModel)
        }
    }

    fun deleteFileById(id: String) {
        val deleteBuilder = deleteBuilder()
        deleteBuilder.where().eq("id", id)
        val delete = deleteBuilder.delete()
        log.debug("Deleted file for id = {} count = {}", id, delete)
    }

    fun markToDelete(ids: Collection<String>) {
        val updateBuilder = updateBuilder()
        updateBuilder.where().`in`("id", ids)
        // Marking again resets the timestamp, restarting the wait before loadFilesToDelete picks
        // the file.
        updateBuilder.updateColumnValue("deletedTime", System.currentTimeMillis())
        updateBuilder.update()
    }

    /**
     * Clears the mark only on listed files that still carry one, so a file scheduled for removal
     * is kept.
     */
    fun unmarkToDelete(ids: Collection<String>) {
        val updateBuilder = updateBuilder()
        val where = updateBuilder.where()
        where.and(where.`in`("id", ids), where.isNotNull("deletedTime"))
        updateBuilder.updateColumnValue("deletedTime", null)
        updateBuilder.update()
    }

    /**
     * ftpFilesLiveTime is in milliseconds; with 60000 at time 1000000, rows marked before 940000
     * are returned, and unmarked rows never are.
     */
    fun loadFilesToDelete(ftpFilesLiveTime: Long): List<FileModel> {
        val queryBuilder = queryBuilder()
        val where = queryBuilder.where()
        where.and(where.isNotNull("deletedTime"), where.lt("deletedTime", System.currentTimeMillis() - ftpFilesLiveTime))
        return queryBuilder.query()
    }

    fun markToDeleteByMediaIds(mediaIds: Collection<String>) {
        log.trace("Marking files to delete by medias {}", mediaIds)
        val updateBuilder = updateBuilder()
        updateBuilder.where().`in`("mediaId", mediaIds)
        updateBuilder.updateColumnValue("deletedTime", System.currentTimeMillis())
        updateBuilder.update()
    }

    fun unmarkToDeleteByMediaIds(mediaIds: Collection<String>) {
        // Returns early on an empty collection, so no update with an empty IN list reaches the
        // database.
        if (mediaIds.isEmpty()) return
        log.trace("Unmarking files to delete by medias {}", mediaIds)
        val updateBuilder = updateBuilder()
        updateBuilder.where().`in`("mediaId", mediaIds)
        updateBuilder.updateColumnValue("deletedTime", null)
        updateBuilder.update()
    }
}
