package cloud.dorvitia.library.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

/**
 * Table that stores the show limits of each campaign per frame.
 *      id is $[frameId]/$[campaignId] as a [String]
 *      @property [frameId] as a [DatabaseField]
 *      @property [campaignId] as a [DatabaseField]
 *      @property [limitCount] as a [DatabaseField]
 *      @property [showsCount] as a [DatabaseField]
 */

@DatabaseTable(tableName = "impession_limits")
class ImpressionLimitsModel : Serializable {

    /**
     * ORMLite needs a no-arg constructor to build rows.
     */
    constructor()

    /**
     * The id is always derived from the getter. For example, frame 7 and campaign 42 give "7/42".
     * Assigned values are ignored.
     */
    @DatabaseField(id = true, useGetSet = true)
    var id = ""
        get() = "" + frameId + "/" + campaignId

    @DatabaseField
    var frameId: Long = -1

    @DatabaseField
    var campaignId: Long = -1

    @DatabaseField
    var limitCount = -1

    @DatabaseField
    var showsCount: Int = -1
}
