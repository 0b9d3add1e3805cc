/*
 * Reads and writes campaign rows through ORMLite, filtering running uniform campaigns by a
 * timestamp, fetching the plug campaign, upserting lists and turning stored categories into Tag
 * values.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.api.server.v1_2.data.Tag
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource

class CampaignDao(connectionSource: ConnectionSource) : BaseDaoImpl<CampaignModel, Long>(connectionSource, CampaignModel::class.java) {

    /**
     * Keeps campaigns with dateStart <= time < dateEnd that are uniform, not recommendation and
     * not plug; e.g. time 100 matches start 100, end 101 but not end 100.
     */
    fun loadNormalCampaigns(time: Long): List<CampaignModel> {
        val builder = queryBuilder()
        val where = builder.where()
        where.and(
                where.eq("recommendation", false),
                where.gt("dateEnd", time),
                where.le("dateStart", time),
                where.eq("strategy", CampaignStrategy.uniform),
                where.eq("plug", false))
        return builder.query()
    }

    /**
     * Returns null when no plug row exists; with several, the database picks which comes first.
     */
    fun loadPlugCampaign(): CampaignModel? {
        val builder = queryBuilder()
        builder.where().eq("plug", true)
        return builder.queryForFirst()
    }

    fun saveCampaigns(campaigns: List<CampaignModel>) {
        for (campaign in campaigns) {
            createOrUpdate(campaign)
        }
    }

    fun getCampaignCategories(id: Long): List<Tag> {
        val builder = queryBuilder()
        builder.where().eq("id", id)
        val campaign = builder.queryForFirst()
        if (campaign != null) {
            val tags = mutableListOf<Tag>()
            for (category in campaign.segmentationCategories) {
                // Segmentation tags precede separation tags, and a null name becomes an empty
                // string.
                tags.add(Tag(category.id, category.name ?: ""))
            }
            for (category in campaign.separationCategories) {
                tags.add(Tag(category.id, category.name ?: ""))
            }
            return tags
        } else {
            return emptyList()
        }
    }
}
