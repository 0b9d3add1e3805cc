/*
 * Reads `MediaAdvFrameModel` rows. One lookup returns the first row for a `mediaId` or null, and
 * the other returns every row whose `adId` appears in the given list, using SQL IN.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource

class MediaAdvFrameDao(connectionSource: ConnectionSource) :
    BaseDaoImpl<MediaAdvFrameModel, String>(connectionSource, MediaAdvFrameModel::class.java) {

    /**
     * When several rows share the `mediaId`, only the first is returned.
     */
    fun getByMediaId(mediaId: String): MediaAdvFrameModel? {
        return queryBuilder().run {
            where().eq("mediaId", mediaId)
            queryForFirst()
        }
    }

    fun mediaByAdvIdList(advIDList: List<Long>): List<MediaAdvFrameModel> {
        val list = queryBuilder().run {
            where().`in`("adId", advIDList)
            query()
        }
        return list
    }
}
