/*
 * Stores impression events and runs their upload cycle. `getAllUnloadedImpression` reads a batch
 * of not-yet-uploaded rows, each with its joined web variables. `setUploadedForImpressions` flags
 * those rows as uploaded. `deleteUploadedImpressions` purges flagged rows once they are old
 * enough. Only rows marked through `setUploadedForImpressions` are ever deleted, so a batch must
 * be marked before it can be purged.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.library.api.data.KeyValueData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.dao.RawRowMapper
import com.j256.ormlite.misc.TransactionManager
import com.j256.ormlite.support.ConnectionSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.sql.SQLException
import java.util.concurrent.TimeUnit

class ImpressionDao(connectionSource: ConnectionSource) :
    BaseDaoImpl<ImpressionModel, String>(connectionSource, ImpressionModel::class.java) {
    val log: Logger = LoggerFactory.getLogger(this::class.java)
    private val gson = Gson()

    @Throws(SQLException::class)
    fun getAllUnloadedImpression(): List<ImpressionModel> = try {
        // Rows younger than one minute are left for a later call; e.g. at now = 120000 the cutoff
        // is 60000, so a row with time 70000 is skipped.
        val oneMinuteAgoTime = System.currentTimeMillis() - 60 * 1000
        val response = queryRaw(
            """
                    SELECT imp.*, wv.variables
                    FROM impression imp left join web_variables wv on imp.uuid = wv.uuid
                    WHERE imp.isUploaded = 0 AND imp.time < $oneMinuteAgoTime
                    LIMIT 250;
            """, RawRowMapper<ImpressionModel> { columnNames, resultColumns ->
                // The last column is the joined web variables JSON, not part of the impression table
                val model = rawRowMapper.mapRow(
                    columnNames.dropLast(1).toTypedArray(),
                    resultColumns.dropLast(1).toTypedArray()
                )
                // This value is null when the left join found no `web_variables` row for the uuid,
                // and then `variables` stays null.
                if (resultColumns.last() != null) {
                    // The column holds a JSON array that is parsed into a `KeyValueData` list.
                    model.variables = gson.fromJson(
                        resultColumns.last().toString(),
                        object : TypeToken<List<KeyValueData>>() {}.type
                    )
                }
                return@RawRowMapper model
            })
        response.results.also {
            log.debug("getAllUnloadedImpression size {}", it.size)
        }
    } catch (e: Exception) {
        // Any exception ends here, so a failed query and an empty table both return an empty list.
        log.error("getAllUnloadedImpression", e)
        listOf()
    }

    fun setUploadedForImpressions(impressionList: List<ImpressionModel>) {
        // All updates run in one transaction, so one failure rolls back every flag set in this
        // call and the `SQLException` propagates.
        TransactionManager.callInTransaction(connectionSource) {
            impressionList.forEach {
                val updateBuilder = updateBuilder()
                // The match is on the derived id `frameId/advertisementId/time`, so the models
                // must keep those three values as they were read.
                updateBuilder.where().eq("id", it.id)
                updateBuilder.updateColumnValue("isUploaded", true)
                updateBuilder.update()

            }
        }
    }

    /**
     * Two impressions with equal `frameId`, `advertisementId` and `time` share one primary key, so
     * the second insert fails and is only logged.
     */
    @Synchronized
    fun insertImpressions(impression: ImpressionModel) {
        try {
            create(impression)
        } catch (e: SQLException) {
            log.error("Unable create new impression", e)
        }
    }

    fun deleteUploadedImpressions() {
        try {
            // This is 43,200,000 ms; a row with time 1000 is deleted once now exceeds 43,201,000,
            // because the comparison is strictly greater.
            val offset = TimeUnit.HOURS.toMillis(12)
            val time = System.currentTimeMillis()
            executeRaw(
                """
            DELETE FROM impression
            WHERE isUploaded = 1 AND ((${time} - time) > $offset);
        """
            )
        } catch (e: SQLException) {
            log.error("Unable delete uploaded impressions", e)
        }

    }


}
