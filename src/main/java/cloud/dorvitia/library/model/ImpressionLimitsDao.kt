/*
 * Keeps per frame and campaign show limits. `updateLimits` upserts rows from server limit data,
 * `incrementShowCount` counts one show in SQL, and `limitsById` reads back the limit and the shows
 * for a campaign. On an existing row only the limit is refreshed, so counted shows survive later
 * limit updates.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.library.api.data.CampaignLimit
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource
import kotlin.Pair

class ImpressionLimitsDao(connectionSource: ConnectionSource) :
    BaseDaoImpl<ImpressionLimitsModel, String>(connectionSource, ImpressionLimitsModel::class.java) {

    /**
     * Synchronized so that the count-then-write check below cannot interleave with another
     * `updateLimits` call on this DAO; `incrementShowCount` is not synchronized.
     */
    @Synchronized
    fun updateLimits(list: List<CampaignLimit>) {
        list.forEach { limit ->
            val queryBuilder = queryBuilder()
            with(queryBuilder.where()) {
                eq("frameId", limit.frameId)
                and()
                eq("campaignId", limit.campaignId)
            }
            // For an existing row only `limitCount` changes, and `showsCount` keeps its stored
            // value.
            if (queryBuilder.countOf() > 0) {
                with(updateBuilder()) {
                    with(where()) {
                        eq("frameId", limit.frameId)
                        and()
                        eq("campaignId", limit.campaignId)
                    }
                    updateColumnValue("limitCount", limit.limit)
                    update()
                }
            } else {
                // Only a new row takes `showsCount` from the incoming limit.
                create(ImpressionLimitsModel().apply {
                    frameId = limit.frameId
                    campaignId = limit.campaignId
                    limitCount = limit.limit
                    showsCount = limit.showsCount
                })
            }

        }
    }

    fun incrementShowCount(campaignId: Long, frameId: Long) {
        updateBuilder().apply {
            where().apply {
                eq("campaignId", campaignId)
                and()
                eq("frameId", frameId)
            }
            // The increment is evaluated by the database, so no read-modify-write happens here; if
            // no row matches, nothing changes.
            updateColumnExpression("showsCount", "showsCount+1")
            update()
        }
    }


    /**
     * Filters on `campaignId` only, so when several frames hold the campaign the first row
     * returned wins; with no row the result is `(0, 0)` as `(limitCount, showsCount)`.
     */
    fun limitsById(campaignId: Long): Pair<Int, Int> {
        val queryForFirst = queryBuilder().where()
            .eq("campaignId", campaignId)
            .queryForFirst()
        return queryForFirst?.let {
            Pair(it.limitCount, it.showsCount)
        } ?: Pair(0, 0)
    }
}
