/*
 * ORMLite entity for the impression table. Its primary key is computed from `frameId`,
 * `advertisementId` and `time`, so all three must be set before the row is saved. For example, 5,
 * 42 and 1000 give the key "5/42/1000". `variables` is not a column and is filled only by the join
 * in `ImpressionDao`.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.api.server.v1_2.data.Position
import cloud.dorvitia.library.api.data.CotType
import cloud.dorvitia.library.api.data.KeyValueData
import cloud.dorvitia.library.api.data.OtsMetricData
import cloud.dorvitia.library.utils.persisters.OtsPersister
import cloud.dorvitia.library.utils.persisters.PositionPersister
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

/**
 * Table that stores events about showing any advertisement.
 *      id is $[frameId]/$[advertisementId]/$[time] as a [String]
 *      @property [advertisementId] as a [DatabaseField]
 *      @property [time] as a [DatabaseField], time in milliseconds
 *      @property [position] as a [DatabaseField]
 *      @property [isUploaded] as a [DatabaseField]
 *      @property [type] as a [DatabaseField]
 *      @property [ots] as a [DatabaseField]
 */

@DatabaseTable(tableName = "impression")
class ImpressionModel : Serializable {
    /**
     * No-argument constructor used by ORMLite when it builds rows by reflection.
     */
    constructor()

    /**
     * The id is not a parameter, because it follows from `frameId`, `advertisementId` and `time`.
     */
    constructor(
        advertisementId: Long,
        time: Long,
        position: Position,
        isUploaded: Boolean,
        duration: Long,
        frameId: Long,
        type: ImpressionType?,
        reqId: String?,
        programmaticId: Long?,
        programmaticType: String?,
        vdoohTranslationId: String?,
        cotType: CotType?,
        ots: OtsMetricData?,
        uuid: String
    ) {
        this.advertisementId = advertisementId
        this.time = time
        this.position = position
        this.isUploaded = isUploaded
        this.duration = duration
        this.frameId = frameId
        this.type = type
        this.reqId = reqId
        this.programmaticId = programmaticId
        this.programmaticType = programmaticType
        this.vdoohTranslationId = vdoohTranslationId
        this.cotType = cotType
        this.ots = ots
        this.uuid = uuid
    }

    @DatabaseField
    var advertisementId = -1L

    /**
     * Milliseconds, compared by `ImpressionDao` against `System.currentTimeMillis()` for the
     * one-minute delay and the twelve-hour purge.
     */
    @DatabaseField
    var time: Long = -1

    @DatabaseField(persisterClass = PositionPersister::class)
    var position = Position()

    /**
     * The raw SQL in `ImpressionDao` compares this column with 0 and 1.
     */
    @DatabaseField
    var isUploaded: Boolean = false

    @DatabaseField
    var duration: Long = 0

    /**
     * This is the join key to `web_variables.uuid`.
     */
    @DatabaseField
    var uuid: String = ""

    /**
     * Not persisted; it is null unless the join in `getAllUnloadedImpression` found a JSON value.
     */
    var variables: List<KeyValueData>? = null

    /**
     * The getter ignores the backing field, so every read recomputes the key from the current
     * field values.
     */
    @DatabaseField(id = true, useGetSet = true)
    var id = ""
        get() = "" + frameId + "/" + advertisementId + "/" + time

    @DatabaseField
    var frameId: Long = -1

    /**
     * Stored as the enum constant's name, or null.
     */
    @DatabaseField(
        canBeNull = true,
        dataType = DataType.ENUM_STRING
    )
    var type: ImpressionType? = null

    @DatabaseField(
        dataType = DataType.ENUM_STRING,
        canBeNull = true
    )
    var cotType: CotType? = null

    @DatabaseField(canBeNull = true)
    var reqId: String? = null

    @DatabaseField(canBeNull = true)
    var programmaticType: String? = null

    @DatabaseField(canBeNull = true)
    var vdoohTranslationId: String? = null

    @DatabaseField(canBeNull = true)
    var programmaticId: Long? = null

    /**
     * Written and read through `OtsPersister`; null is allowed.
     */
    @DatabaseField(canBeNull = true, persisterClass = OtsPersister::class)
    var ots: OtsMetricData? = null
}
