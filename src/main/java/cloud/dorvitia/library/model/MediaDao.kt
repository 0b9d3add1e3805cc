/*
 * Stores media rows and their adv/frame mappings through ORMLite, with each public method
 * synchronized and run in one transaction. saveMedia creates media that do not exist yet and
 * inserts their mappings, then removes the given mappings. deleteOldMediaByAdvertisementId drops
 * every mapping whose adId is not listed. After deleting mappings, both methods call
 * removeUnmappedMedias, which deletes media rows that have no mapping left.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.dao.RawRowMapper
import com.j256.ormlite.misc.TransactionManager
import com.j256.ormlite.support.ConnectionSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MediaDao(connectionSource: ConnectionSource) : BaseDaoImpl<MediaModel, Long>(
    connectionSource, MediaModel::class.java
) {
    val log: Logger = LoggerFactory.getLogger(this::class.java)
    @Synchronized
    fun saveMedia(mediaList: Collection<MediaModel>, deleteMediaList: List<MediaAdvFrameModel>) = TransactionManager.callInTransaction<Unit>(
        connectionSource
    ) {
        log.debug("new media {}", mediaList)
        mediaList.forEach { media ->
            createIfNotExists(media)
            // The mappings go in as a single multi-row insert. "insert or ignore" skips rows whose
            // id already exists, and doubling single quotes keeps string values inside their SQL
            // literals.
            if (media.advAndFrameMapping.isNotEmpty()) executeRawNoArgs("insert or ignore into media_adv_frame(id,mediaId,frameId,adId) values ${media.advAndFrameMapping.map { ma -> "('${ma.id.replace("'", "''")}','${ma.mediaId.replace("'", "''")}', ${ma.frameId}, ${ma.adId})" }.joinToString()}")
        }
        if (deleteMediaList.isNotEmpty()) {
            log.debug("{} mappings will be removed", deleteMediaList)
            deleteMediaList.forEach { model ->
                executeRaw("delete from media_adv_frame where frameId = ${model.frameId} and adId = ${model.adId} and mediaId = ?;", model.mediaId)
            }
            // This runs only when mappings were deleted, since only then can a media row lose its
            // last reference.
            removeUnmappedMedias()
        }
    }

    @Synchronized
    fun deleteOldMediaByAdvertisementId(advIds: List<Long>) = TransactionManager.callInTransaction<Unit>(
        connectionSource
    ) {
        executeRawNoArgs("delete from media_adv_frame where adId not in (${advIds.joinToString()});")
        removeUnmappedMedias()
    }

    // Deletes media rows that are no longer referenced by any adv/frame mapping.
    private fun removeUnmappedMedias() {
        // The left join keeps media rows with no matching mapping; for those rows maf.id is null.
        val mediasToRemove = queryRaw(
            "select m.id from media m left join media_adv_frame maf on m.id = maf.mediaId where maf.id is null",
            RawRowMapper<String> { _, resultColumns -> resultColumns[0] }).results

        if (mediasToRemove.isNotEmpty()) {
            log.debug("Medias {} will be removed because there no more mapping exists", mediasToRemove)
            executeRawNoArgs("delete from media where id in (${mediasToRemove.map { '\'' + it.replace("'", "''") + '\'' }.joinToString()})")
        }

    }
}
