/*
 * Reads and maintains stored advertisements through ORMLite, using query builders for simple
 * lookups and raw SQL for joins with adv_frame, time_settings and advertisements_show_options.
 * Synchronization starts with getAdvertisementsCheckDataList, which returns id and lastChanged
 * pairs. insertOrUpdate writes incoming rows and deleteAdvertisementsExceptById prunes the rest.
 * getTypeAndFilePathNotInList then reports which files of removed advertisements are no longer
 * shared. Playback lookups put ids, frame, time and a caller-built location clause directly into
 * SQL text, and most of them map rows back to AdvertisementModel via rawRowMapper. The only shared
 * state is the logger, and only insertOrUpdate is synchronized.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.library.AdvertisementCheckData
import cloud.dorvitia.planner.factory.DayTimeCalculator
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.dao.RawRowMapper
import com.j256.ormlite.support.ConnectionSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.TimeZone

class AdvertisementDao(connectionSource: ConnectionSource) :
    BaseDaoImpl<AdvertisementModel, Long>(connectionSource, AdvertisementModel::class.java) {

    private val log: Logger = LoggerFactory.getLogger(AdvertisementDao::class.java)

    /**
     * Counts join rows, so an advertisement linked to several frames listed in frames is counted
     * once per link; any exception during the query yields 0.
     */
    fun advertisementsCount(): Long {
        return try {
            val query = """
                SELECT count(adv.id)
                FROM advertisement adv
                INNER JOIN adv_frame
                ON adv.id = adv_frame.advertisementId
                WHERE adv_frame.frameId in (select frameId from frames);
                 """
            // firstResult is the first row as a String array; its first column is parsed to Long,
            // and a missing row gives 0.
            queryRaw(query).firstResult?.first()?.toLong() ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Each element is written with a separate createOrUpdate, and the lock serializes concurrent
     * callers on this DAO instance.
     */
    @Synchronized
    fun insertOrUpdate(advertisementList: List<AdvertisementModel>) {
        if (advertisementList.isEmpty()) return

        advertisementList.forEach { createOrUpdate(it) }
    }

    /**
     * Removes every row whose id is absent from list and logs the count that delete() returns.
     */
    fun deleteAdvertisementsExceptById(list: List<Long>) {
        with(deleteBuilder()) {
            where().notIn("id", list)
            log.debug("Delete {} item in advertisement table", this.delete())
        }
    }

    /**
     * The mapper reads column 0 as id and column 1 as lastChanged, matching the selectColumns
     * order, so both lists must change together.
     */
    fun getAdvertisementsCheckDataList(list: List<Long>): List<AdvertisementCheckData> {
        return with(queryBuilder()) {
            where().`in`("id", list)
            selectColumns(listOf("id", "lastChanged"))
            queryRaw(
                prepareStatementString(),
                object : RawRowMapper<AdvertisementCheckData> {
                    override fun mapRow(
                        columnNames: Array<out String>?,
                        resultColumns: Array<out String>?,
                    ): AdvertisementCheckData {
                        // toLong throws if either column comes back null or non-numeric.
                        return AdvertisementCheckData(resultColumns!![0].toLong(), resultColumns[1].toLong())
                    }
                },
            ).results
        }
    }

    fun loadAdvertisementsByCampaign(
        id: Long,
        frameId: Long,
        locationQuery: String,
        time: Long,
    ): List<AdvertisementModel> {

        // The time-window condition below compares the stored day and seconds-of-day against these
        // values, computed in the device's default time zone.
        val (day, secondsOfDay) = DayTimeCalculator.getWeekdayAndSecondsOfDay(time, TimeZone.getDefault())


        // Because of the LEFT JOIN, an advertisement with no time_settings row passes through
        // tm.id_ IS NULL, while one with settings needs a row covering the current day and second.
        // DISTINCT collapses duplicates caused by multiple time or show-option rows. locationQuery
        // is inserted verbatim, so it must be empty or start with AND.
        val query = """
                SELECT DISTINCT adv.* FROM advertisement adv
                LEFT JOIN time_settings tm ON adv.id = tm.id
                LEFT JOIN advertisements_show_options aso ON adv.id = aso.advertisement_id
                INNER JOIN adv_frame ON adv.id = adv_frame.advertisementId and adv_frame.frameId = $frameId
                WHERE adv.campaignId = $id
                AND adv_frame.frameId = $frameId
                AND (adv_frame.filePath IS NOT NULL OR adv.type = "web_site")
                AND (tm.id_ IS NULL OR (tm.start <= $secondsOfDay AND tm.end >= $secondsOfDay AND tm.day = $day))
                $locationQuery
                ORDER BY adv.campaignWeight DESC;
        """

        return queryRaw(query, rawRowMapper).results
    }

    /**
     * Unlike the campaign lookup this applies no time or location filter and has no DISTINCT, so
     * each matching adv_frame row yields one result.
     */
    fun loadAdvertisementsByPlugCampaign(
        id: Long,
        frameId: Long,
    ): List<AdvertisementModel> {
        val query = """
            SELECT adv.*
            FROM advertisement adv
            INNER JOIN adv_frame
            ON adv.id = adv_frame.advertisementId
            WHERE adv.campaignId = $id AND adv_frame.frameId = $frameId AND (adv_frame.filePath IS NOT NULL OR adv.type = "web_site")
            ORDER BY adv.campaignWeight DESC;
             """
        return queryRaw(query, rawRowMapper).results
    }

    /**
     * @return list of campaigns id
     */
    fun loadCampaignsIds(): List<Long> {
        // GROUP BY returns one row per distinct campaignId.
        return queryRaw("select campaignId from advertisement group by campaignId").results.map { it[0].toLong() }
    }

    fun getLoadedAdvertisementByIdFrame(
        id: Long,
        frameId: Long,
        skipRecommendation: Boolean,
    ): AdvertisementModel? {
        // A frame row counts only when it is both valid and loaded, unless the type is
        // programmatic. With skipRecommendation, programmatic advertisements are excluded
        // outright, and the result is null when nothing matches.
        val query = """
                SELECT adv.*
                FROM advertisement adv
                INNER JOIN adv_frame
                ON adv.id = adv_frame.advertisementId
                WHERE  adv.id= $id AND adv_frame.frameId = $frameId  ${if (skipRecommendation) " and adv.type!='programmatic' " else ""} AND ((adv_frame.isValid = 1 AND adv_frame.isLoaded = 1) OR (adv.type = 'programmatic'));
            """

        return queryRaw(
            query,
            rawRowMapper,
        ).firstResult
    }

    /**
     * @return type and file path of advertisements not in [list], except file paths
     * that are also used by advertisements in [list]
     */
    fun getTypeAndFilePathNotInList(list: List<Long>): List<AdvertisementTypeAndFilePath> {

        // Each id is quoted, so [3, 7] becomes "3","7" inside NOT IN / IN.
        val listString = list.joinToString(",") { "\"$it\"" }

        val query = """
                SELECT adv.type, adv_frame.filePath
                FROM advertisement adv
                INNER JOIN adv_frame
                ON adv.id = adv_frame.advertisementId
                WHERE  adv.id not in ($listString)
            """

        // One entry per adv_frame row of every advertisement outside the list, including null file
        // paths.
        val listToDelete = queryRaw(
            query,
            object : RawRowMapper<AdvertisementTypeAndFilePath> {
                override fun mapRow(
                    columnNames: Array<out String>?,
                    resultColumns: Array<out String>?,
                ): AdvertisementTypeAndFilePath {
                    return AdvertisementTypeAndFilePath(resultColumns!![0].toString(), resultColumns[1]?.toString())
                }
            },
        ).results

        // file paths shared between advertisements in the list and advertisements not in it
        val subQuery =
            "select af.filePath\nfrom adv_frame af\nwhere af.advertisementId in ($listString) and af.filePath in (select af.filePath from adv_frame af where af.advertisementId not in ($listString))"

        // Paths used both by advertisements in the list and by ones outside it.
        val doNotDelete =
            queryRaw(
                subQuery,
                object : RawRowMapper<String> {
                    override fun mapRow(
                        columnNames: Array<out String>?,
                        resultColumns: Array<out String>?,
                    ): String {
                        return resultColumns!![0].toString()
                    }
                },
            ).results.toSet()
        // Example: ad 5, which is not listed, uses path a, also used by listed ad 3, and path b,
        // used only by itself; a is dropped and b is kept, and null paths always stay.
        return listToDelete.filter { (it.filePath == null || !doNotDelete.contains(it.filePath)) }
    }

    fun getMaxLastChangedValue(): Long {
        val query =
            """
         SELECT max(advertisement.lastChanged) FROM advertisement;"""
        val firstResult = queryRaw(query).firstResult
        // On an empty table max() returns a NULL column, which also resolves to 0.
        return if (firstResult != null && firstResult.isNotEmpty()) {
            firstResult[0]?.toLong() ?: 0L
        } else {
            0L
        }
    }

    /**
     * True only if a row with this id exists and its weight is at least 2.
     */
    fun isHavePosition(id: Long): Boolean {
        return queryBuilder().where().run {
            and(
                ge("weight", 2),
                eq("id", id),
            )
        }.queryForFirst() != null
    }

    fun isNotProgrammatic(id: Long): Boolean {
        val adv = queryBuilder().where().run {
            eq("id", id)
        }.queryForFirst()
        // An unknown id is reported as not programmatic.
        if (adv == null) {
            log.debug("Advertisement not found in db. Try reload adv with id {}", id)
            return true
        }
        // A second query confirms that the row's type differs from the programmatic enum name.
        return queryBuilder().where().run {
            and(
                eq("id", id),
                ne("type", ImpressionType.programmatic.name),
            )
        }.queryForFirst() != null
    }
}
