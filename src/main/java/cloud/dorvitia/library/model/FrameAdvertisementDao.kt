/*
 * Keeps per-frame advertisement rows in the adv_frame table through ORMLite and joins them with
 * the advertisement and frames tables to build playable models. Rows move through a download
 * lifecycle. getNoLoadingMedia lists media that still need a file, and
 * setDownloadingCompleteStatus and updateData record the path, isLoaded and isValid.
 * getUnloadedAdvertisement reports rows whose loadedInfoIsSend is still 0, and updateLoadedInfo
 * then sets that flag, after which getAllLoadedFrameAdvertisements returns them. setFileNotFound
 * puts an advertisement back at the start, and the delete methods remove rows for frames,
 * advertisements or pairs that are no longer wanted.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.library.api.data.Customer
import cloud.dorvitia.library.api.data.TriggerAppAdvertisement
import cloud.dorvitia.library.api.data.TriggerAppFrameData

import com.google.gson.Gson
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.stmt.SelectArg
import com.j256.ormlite.support.ConnectionSource

import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import org.slf4j.LoggerFactory

/**
 * The ORMLite id type is String, but every query here picks out a row by the advertisementId and
 * frameId pair instead.
 */
class FrameAdvertisementDao(connectionSource: ConnectionSource) :
    BaseDaoImpl<FrameAdvertisementModel, String>(
        connectionSource,
        FrameAdvertisementModel::class.java
    ) {
    private val log = LoggerFactory.getLogger(this::class.java)
    /**
     * Parses the JSON stored in the advertisement.customer column into Customer.
     */
    private val gson = Gson()

    /**
     * Synchronized on this DAO, so two batches never interleave their createOrUpdate calls. An
     * empty list returns without touching the database. An SQLException is logged and rethrown,
     * and items written before the failure stay written because no transaction wraps the loop.
     */
    @Synchronized
    fun setNewAdvertisementForFrame(list: List<FrameAdvertisementModel>) {
        try {
            if (list.isEmpty())
                return
            for (item in list) {
                createOrUpdate(item)
            }
        } catch (e: SQLException) {
            log.error("Unable set New frameAdv error ",e)
            throw e
        }
    }

    /**
     * Returns rows whose load info has not been reported yet and whose frame still exists in
     * frames. The mapper reads columns by position, so its index order must match the SELECT list.
     */
    fun getUnloadedAdvertisement(): List<AdvertisementLoadStatus> {
        val result = queryRaw(
            "\n" +
                    "           SELECT  adv_frame.advertisementId, adv_frame.frameId, adv_frame.isLoaded, adv_frame.url, adv_frame.filePath, adv_frame.contentLength FROM adv_frame WHERE loadedInfoIsSend=0 and frameId in (select frameId from frames);\n" +
                    "       ", { _, r ->
                with(r) {
                    AdvertisementLoadStatus(
                        this[0].toLong(),
                        this[1].toLong(),
                        this[2].sqlFlagToBoolean(),
                        this[3],
                        this[4],
                        this[5].toLong()
                    )
                }
            })

        return result.results
    }

    /**
     * Returns the first row matching both ids. It returns null when nothing matches and also when
     * any exception occurs; the exception is logged.
     */
    fun getFrameAdvertisementById(id: Long, frameId: Long): FrameAdvertisementModel? {
        return try {
            val queryBuilder = queryBuilder()
            queryBuilder.where().eq("advertisementId", id).and()
                .eq("frameId", frameId)
            queryBuilder.queryForFirst()
        } catch (e: Exception) {
            log.error("Unable get adv by id", e)
            null
        }
    }

    /**
     * Builds a full model for one advertisement on one frame, but only when that row is both valid
     * and loaded. Size comes from frames, and duration, names, customer, plug flag and campaign
     * come from advertisement. The result is firstResult, which is null with no match; any
     * exception, including a failed number or JSON parse, is logged and also gives null.
     */
    fun getFrameAdvertisementWithMetaDataById(
        id: Long,
        frameId: Long
    ): FrameAdvertisementModel? {
        return try {
            val rawResults = queryRaw(
                "\n" +
                        "                            SELECT\n" +
                        "                            adv.type,\n" +
                        "                            af.frameId,\n" +
                        "                            af.advertisementId,\n" +
                        "                            af.media,\n" +
                        "                            af.url,\n" +
                        "                            af.filePath,\n" +
                        "                            af.isValid,\n" +
                        "                            af.isLoaded,\n" +
                        "                            fr.width,\n" +
                        "                            fr.height,\n" +
                        "                            adv.duration,\n" +
                        "                            adv.advertisementName,\n" +
                        "                            adv.campaignName,\n" +
                        "                            adv.customer,\n" +
                        "                            adv.programmaticPlug,\n" +
                        "                            adv.campaignId,\n" +
                        "                            adv.campaignWeight\n" +
                        "                            FROM adv_frame af\n" +
                        "                            INNER JOIN advertisement adv ON adv.id = af.advertisementId\n" +
                        "                            INNER JOIN frames fr ON fr.frameId = af.frameId\n" +
                        "                            WHERE af.frameId = $frameId AND af.isValid = 1 AND af.isLoaded = 1 AND adv.id = $id\n" +
                        "            ", { _, r ->
                    FrameAdvertisementModel().apply {
                        type = r[0]
                        this.frameId = r[1].toLong()
                        advertisementId = r[2].toLong()
                        media = r[3]
                        url = r[4]
                        filePath = r[5]
                        isValid = r[6].sqlFlagToBoolean()
                        isLoaded = r[7].sqlFlagToBoolean()
                        width = r[8].toInt()
                        height = r[9].toInt()
                        durationInMsc = r[10].toLong()
                        advertisementName = r[11].toString()
                        campaignName = r[12].toString()
                        // An SQL NULL customer stays null, and anything else is parsed as Customer
                        // JSON by Gson.
                        customer = if (r[13] == null) null else gson.fromJson(
                            r[13].toString(),
                            Customer::class.java
                        )
                        // A NULL programmaticPlug stays null, so "unknown" is kept apart from
                        // false.
                        programmaticPlug = if (r[14] == null) null else r[14].sqlFlagToBoolean()
                        campaignId = r[15].toLong()
                        campaignWeight = r[16].toInt()

                        // The uuid is a name-based UUID of frameId, the current time and
                        // advertisementId. For example, frameId 7, time 1000 and advertisement 42
                        // hash the text "71000ad42". The same pair therefore gets a different uuid
                        // on calls made in different milliseconds.
                        uuid =
                            UUID.nameUUIDFromBytes(("" + this.frameId + "" + System.currentTimeMillis() + "ad" + r[2].toLong()).toByteArray()).toString()
                    }
                })
            rawResults.firstResult

        } catch (e: Exception) {
            log.error("Unable get FrameAdvertisementWithMetaData by id", e)
            null
        }
    }

    /**
     * Finds plug candidates for one frame: valid, loaded rows from the given campaign whose
     * advertisement duration equals availableDuration exactly. The SELECT leaves out campaignId
     * and campaignWeight. campaignId is copied from the argument, and campaignWeight keeps the
     * model default. Any exception is logged and gives an empty list.
     */
    fun getPlugAdvertisementsList(
        frameId: Long,
        campaignId: Long,
        availableDuration: Long
    ): List<FrameAdvertisementModel> {
        return try {
            val rawResults = queryRaw(
                "\n" +
                        "                            SELECT\n" +
                        "                            adv.type,\n" +
                        "                            af.frameId,\n" +
                        "                            af.advertisementId,\n" +
                        "                            af.media,\n" +
                        "                            af.url,\n" +
                        "                            af.filePath,\n" +
                        "                            af.isValid,\n" +
                        "                            af.isLoaded,\n" +
                        "                            fr.width,\n" +
                        "                            fr.height,\n" +
                        "                            adv.duration,\n" +
                        "                            adv.advertisementName,\n" +
                        "                            adv.campaignName,\n" +
                        "                            adv.customer,\n" +
                        "                            adv.programmaticPlug\n" +
                        "                            FROM adv_frame af\n" +
                        "                            INNER JOIN advertisement adv ON adv.id = af.advertisementId\n" +
                        "                            INNER JOIN frames fr ON fr.frameId = af.frameId\n" +
                        "                            WHERE af.frameId = $frameId AND af.isValid = 1 AND af.isLoaded = 1 AND adv.campaignId = $campaignId and adv.duration = $availableDuration\n" +
                        "            ", { _, r ->
                    FrameAdvertisementModel().apply {
                        type = r[0]
                        this.frameId = r[1].toLong()
                        advertisementId = r[2].toLong()
                        media = r[3]
                        url = r[4]
                        filePath = r[5]
                        isValid = r[6].sqlFlagToBoolean()
                        isLoaded = r[7].sqlFlagToBoolean()
                        width = r[8].toInt()
                        height = r[9].toInt()
                        durationInMsc = r[10].toLong()
                        advertisementName = r[11].toString()
                        campaignName = r[12].toString()
                        customer = if (r[13] == null) null else gson.fromJson(
                            r[13].toString(),
                            Customer::class.java
                        )
                        programmaticPlug = if (r[14] == null) null else r[14].sqlFlagToBoolean()
                        this.campaignId = campaignId
                        uuid =
                            UUID.nameUUIDFromBytes(("" + this.frameId + "" + System.currentTimeMillis() + "ad" + r[2].toLong()).toByteArray()).toString()
                    }
                })
            rawResults.results
        } catch (e: Exception) {
            log.error("Unable get plug adv by campaign", e)
            emptyList()
        }
    }

    /**
     * Wraps the two-argument lookup, marks the model with the trigger flag and callback URL, and
     * returns its duration as the first item of the pair. For example, a 15000 ms advertisement
     * gives Pair(15000, model). It returns null when the lookup finds nothing.
     */
    fun getFrameAdvertisementWithMetaDataById(
        id: Long,
        frameId: Long,
        isTrigger: Boolean,
        callbackUrl: String?
    ): Pair<Long, FrameAdvertisementModel>? {
        var result = getFrameAdvertisementWithMetaDataById(id, frameId)
        result?.isTrigger = isTrigger
        result?.triggerOnCompleteURL = callbackUrl
        return if (result == null) null else Pair(result.durationInMsc, result)
    }

    /**
     * Sets isLoaded for the one advertisement/frame pair and returns the number of rows changed,
     * which is 0 when no row matches. SQLException is not caught and reaches the caller.
     */
    fun changeLoadStatus(id: Long, frameId: Long, status: Boolean): Int {
        val builder = updateBuilder()
        builder.where().eq("advertisementId", id).and()
            .eq("frameId", frameId)
        builder.updateColumnValue("isLoaded", status)
        return builder.update()
    }

    /**
     * Returns loaded rows whose load info was already reported, skipping programmatic
     * advertisements. The column order here differs from the other mappers: filePath comes first.
     * Each call gives every model a fresh uuid.
     */
    fun getAllLoadedFrameAdvertisements(): List<FrameAdvertisementModel> {
        val rawResults = queryRaw(
            "\n" +
                    "              SELECT\n" +
                    "                adv_frame.filePath,\n" +
                    "                adv.type,\n" +
                    "                adv.id,\n" +
                    "                adv_frame.frameId,\n" +
                    "                adv_frame.url,\n" +
                    "                adv_frame.contentLength,\n" +
                    "                adv.advertisementName\n" +
                    "                FROM advertisement adv\n" +
                    "                INNER JOIN adv_frame\n" +
                    "                ON adv.id = adv_frame.advertisementId\n" +
                    "                WHERE adv_frame.isLoaded=1 and adv_frame.loadedInfoIsSend=1 and adv.type!='programmatic'\n" +
                    "        ",
            { _, r ->
                FrameAdvertisementModel().apply {
                    filePath = r[0]
                    type = r[1]
                    advertisementId = r[2].toLong()
                    frameId = r[3].toLong()
                    url = r[4]
                    contentLength = r[5].toLong()
                    advertisementName = r[6]
                    uuid =
                        UUID.nameUUIDFromBytes(("" + this.frameId + "" + System.currentTimeMillis() + "ad" + r[2].toLong()).toByteArray()).toString()
                }
            }
        )

        return rawResults.results
    }

    /**
     * Lists media that still need downloading, meaning rows that are not loaded or not valid,
     * leaving out media already in downloadingList.
     */
    fun getNoLoadingMedia(downloadingList: ConcurrentLinkedQueue<String>): List<DownloadingAdvertisementFrameData> {
        // Media values are bound as query arguments
        val ignoredMedia = downloadingList.toList()
        val ignoredItemsCondition = if (ignoredMedia.isNotEmpty())
            "AND (adv_frame.media not in (${ignoredMedia.joinToString(
                ",",
                transform = { "?" })}))"
        else ""
        // GROUP BY media returns each file once even when several frames share it. The type, id
        // and frameId values then come from one row of that group.
        val rawResults = queryRaw(
            "\n" +
                    "                SELECT\n" +
                    "                adv_frame.media,\n" +
                    "                adv.type,\n" +
                    "                adv.id,\n" +
                    "                adv_frame.frameId\n" +
                    "                FROM advertisement adv\n" +
                    "                INNER JOIN adv_frame\n" +
                    "                ON adv.id = adv_frame.advertisementId\n" +
                    "                WHERE (adv_frame.isLoaded=0 OR adv_frame.isValid=0) " +
                    " AND adv_frame.media IS NOT NULL and adv.type!='programmatic'\n" +
                    "                $ignoredItemsCondition GROUP BY adv_frame.media;\n" +
                    "            ",
            { _, r ->
                DownloadingAdvertisementFrameData(r[0], r[1], r[2].toLong(), r[3].toLong())
            }, *ignoredMedia.toTypedArray())

        return rawResults.results
    }

    /**
     * Runs two deletes in order. The first removes rows whose frame is gone from frames. The
     * second removes rows whose advertisementId is not in list. Only the second count is logged.
     */
    fun deleteAdvertisementsExceptById(list: List<Long>) {
        executeRaw(
            "DELETE FROM adv_frame WHERE frameId NOT IN (SELECT  frameId FROM frames);"
        )
        val deleteBuilder = deleteBuilder()
        deleteBuilder.where().notIn("advertisementId", list)
        val deleteCount = deleteBuilder.delete()
        log.debug("Delete {} item in adv_frame table", deleteCount)
    }

    /**
     * Update item in table after data downloading complete
     */
    fun setDownloadingCompleteStatus(
        media: String,
        path: String,
        valid: Boolean,
        contentLength: Long
    ) {
        // Updates every row sharing this media, since several frames can use one file. isLoaded
        // becomes true even when valid is false. Such a row still has isValid=0, so
        // getNoLoadingMedia keeps returning its media. An SQLException is logged and not rethrown.
        try {
            val updateBuilder = updateBuilder()
            updateBuilder.where().eq("media", SelectArg(media))
            updateBuilder.updateColumnValue("filePath", SelectArg(path))
            updateBuilder.updateColumnValue("isValid", valid)
            updateBuilder.updateColumnValue("isLoaded", true)
            updateBuilder.updateColumnValue("contentLength", contentLength)
            val updateCount = updateBuilder.update()
            log.debug("setDownloadingCompleteStatus updateCount={}", updateCount)
        } catch (e: SQLException) {
            log.error("setDownloadingCompleteStatus error ", e)
        }
    }

    /**
     * Copies the file path of already downloaded, valid media to the rows with the same media that have no file path yet
     */
    fun updateData(listNew: List<FrameAdvertisementModel>) {
        // Media that are null or empty are skipped. A media repeated in listNew is processed
        // again, but by then it has no rows with an empty path left to fill.
        val downloadedMedias = listNew.asSequence().map { it.media }.filter { !it.isNullOrEmpty() }.toList()
        for (media in downloadedMedias) {
            val builder = queryBuilder()
            val where = builder.where()
            where.and(
                where.eq("media", SelectArg(media!!)),
                where.isNotNull("filePath"),
                where.eq("isValid", true),
                where.eq("isLoaded", true)
            )
            val model = builder.queryForFirst()
            // Nothing to copy until at least one valid, loaded row for this media has a file path.
            if (model == null || model.filePath == null) continue
            // Only rows whose filePath is NULL or the empty string receive the copied path. Those
            // rows are also marked loaded and valid.
            val updateBuilder = updateBuilder()
            val updateWhere = updateBuilder.where()
            updateWhere.and(
                updateWhere.eq("media", SelectArg(media)),
                updateWhere.or(
                    updateWhere.isNull("filePath"),
                    updateWhere.eq("filePath", "")
                )
            )
            updateBuilder.updateColumnValue("filePath", SelectArg(model.filePath!!))
            updateBuilder.updateColumnValue("isLoaded", true)
            updateBuilder.updateColumnValue("isValid", true)
            // A source contentLength of -1 is not copied; setFileNotFound writes that value.
            if (model.contentLength != -1L) {
                updateBuilder.updateColumnValue(
                    "contentLength",
                    model.contentLength
                )
            }
            updateBuilder.update()
        }
    }

    /**
     * Collects the advertisement ids and "advertisementId-frameId" keys from the map. It then
     * deletes rows of those advertisements whose pair is not among the keys, leaving out any
     * advertisement listed in advIdArray. For example, {5 → frames 1,2} keeps (5,1) and (5,2),
     * deletes (5,3), and leaves advertisement 6 untouched. An empty map returns without deleting,
     * and exceptions are logged and rethrown.
     */
    fun deleteUnusedFramesAdv(framesByAdvertisementId: Map<Long, Pair<List<FrameDTO>, String>>, advIdArray: List<Long>) {
        if (framesByAdvertisementId.isEmpty()) return

        val loadedAdv = mutableSetOf<Long>()
        val framesAdvSet = mutableSetOf<String>()

        for (item in framesByAdvertisementId) {
            val advertisementId = item.key
            loadedAdv.add(advertisementId)
            for (frame in item.value.first) {
                // Keys take the form "<advertisement id>-<frame id>".
                framesAdvSet.add("$advertisementId-${frame.id}")
            }
        }

        try {
            executeRaw(
                "\n" +
                        "                DELETE FROM adv_frame\n" +
                        "                WHERE (advertisementId || '-' || frameId NOT IN (${framesAdvSet.joinToString(separator = ",") { "\"$it\"" }}))\n" +
                        "                AND (advertisementId IN (${loadedAdv.joinToString(",")}))\n" +
                        "                ${if (advIdArray.isNotEmpty()) "and advertisementId not in (${advIdArray.joinToString(",")})" else ""}\n" +
                        "            "
            )
        } catch (e: Exception) {
            log.error("Unable delete unused framesAdv ", e)
            throw e
        }
    }

    /**
     * Each item is "advertisementId_frameId" with an underscore, so "42_7" marks advertisement 42
     * on frame 7 as reported. An item without an underscore or with non-numeric parts throws and
     * ends the loop. Items processed before it stay updated.
     */
    fun updateLoadedInfo(list: Set<String>) {
        if (list.isEmpty()) return
        for (item in list) {
            val (advId, frameId) = item.split("_")
            val builder = updateBuilder()
            val where = builder.where()
            where.and(
                where.eq("frameId", frameId.toLong()),
                where.eq("advertisementId", advId.toLong())
            )
            builder.updateColumnValue("loadedInfoIsSend", true)
            builder.update()
        }
    }

    /**
     * Resets every frame row of the advertisement to unreported, unloaded and invalid, with
     * contentLength -1. Its media then shows up again in getNoLoadingMedia and
     * getUnloadedAdvertisement.
     */
    fun setFileNotFound(id: Long) {
        val builder = updateBuilder()
        builder.where().eq("advertisementId", id)
        builder.updateColumnValue("loadedInfoIsSend", false)
        builder.updateColumnValue("isLoaded", false)
        builder.updateColumnValue("isValid", false)
        builder.updateColumnValue("contentLength", -1L)
        builder.update()
    }

    /**
     * Loads all reported, loaded advertisements once and then filters them in memory for each
     * requested frame. The output follows the order of frames, repeats duplicates, and gives a
     * frame with no advertisements an empty list.
     */
    fun getAdvertisementList(frames: List<Long>): List<TriggerAppFrameData> {
        val result = mutableListOf<TriggerAppFrameData>()
        val models = getAllLoadedFrameAdvertisements()

        for (frame in frames) {
            val advs =
                models.filter { it.frameId == frame }.map {
                    TriggerAppAdvertisement(
                        it.advertisementId,
                        it.url,
                        it.filePath,
                        it.type,
                        it.advertisementName
                    )
                }
            result.add(TriggerAppFrameData(frame, advs))
        }
        return result
    }
}
