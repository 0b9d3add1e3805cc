/*
 * Persists app-wide settings as string key/value rows through an ORMLite DAO over SharedDataModel.
 * Each setter writes a single row with createOrUpdate, so a key holds only its latest value. Each
 * getter reads the first row matching the key and returns a fixed default when none exists. Long
 * values are stored as decimal strings and parsed back with toLong, and the display config is
 * stored as Gson JSON. Keys suffixed with a frame ID give one row per frame.
 */
package cloud.dorvitia.library.model

import cloud.dorvitia.api.server.v1_2.data.BrightnessTimeSetting
import cloud.dorvitia.api.server.v1_2.data.DisplayConfig
import cloud.dorvitia.api.server.v1_2.data.DisplayPlacementType
import cloud.dorvitia.api.server.v1_2.data.DisplayType
import cloud.dorvitia.api.server.v1_2.data.PlayerSettings

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource

class SharedDataDao(connectionSource: ConnectionSource) : BaseDaoImpl<SharedDataModel, Long>(connectionSource, SharedDataModel::class.java) {

    /**
     * serializeNulls keeps null fields in the stored config JSON as explicit nulls rather than
     * dropping them.
     */
    val gson: Gson = GsonBuilder().serializeNulls().create()
    fun getConfigs(): DisplayConfig {
        val value =
            (queryBuilder().where().eq("key", "configs").queryForFirst())?.value ?: ""
        // Fallback configuration when nothing has been stored yet
        return gson.fromJson(value, DisplayConfig::class.java) ?: DisplayConfig(
            isTest = false,
            address = null,
            displayType = DisplayType.STATIC,
            resolution = null,
            placementType = DisplayPlacementType.INDOOR,
            group = null,
            playerSettings = PlayerSettings("", 0, 0, true, true, true, "native",
                listOf(BrightnessTimeSetting(0, 0, 0, 100)), 100, "software", null, null, null,
                true, "0 3 * * *", true)
        )
    }


    /**
     * Serialises the whole config, replacing any earlier row under the same key because key is the
     * table's id.
     */
    fun setConfigs(value: DisplayConfig) {
        createOrUpdate(SharedDataModel("configs", gson.toJson(value)))
    }

    fun getAdvertisementCheckSum(): String {
        return (queryBuilder().where().eq("key", "advertisementCheckSum").queryForFirst())?.value
            ?: ""
    }

    fun setAdvertisementCheckSum(value: String) {
        createOrUpdate(SharedDataModel("advertisementCheckSum", value))
    }

    fun saveUserAuthenticationToken(frameID: Long, value:String) {
        createOrUpdate(SharedDataModel("userAuthenticationToken$frameID", value))
    }

    /**
     * Returns "none", not an empty string, when no token was saved for this frame, unlike the
     * checksum getter.
     */
    fun getUserAuthenticationToken(frameID: Long): String {
        return (queryBuilder().where().eq("key", "userAuthenticationToken$frameID")
            .queryForFirst())?.value
            ?: "none"
    }

    /**
     * Defaults to 0 when unset. A stored value that is not a decimal number makes toLong throw
     * NumberFormatException.
     */
    fun getPlaylistLastUpdateTimeSync(): Long {
        return ((queryBuilder().where().eq("key", "playlistLastUpdateTimeSync").queryForFirst())?.value
            ?: "0").toLong()
    }

    fun setPlaylistLastUpdateTimeSync(value: Long) {
        createOrUpdate(SharedDataModel("playlistLastUpdateTimeSync", value.toString()))
    }

    /**
     * Returns "-" when unset, a placeholder distinct from the empty checksum default.
     */
    fun getAdvertisementUpdateTimeInStr(): String {
        return (queryBuilder().where()
            .eq("key", "advertisementUpdateTimeInStr").queryForFirst())?.value ?: "-"
    }

    fun setAdvertisementUpdateTimeInStr(value: String) {
        createOrUpdate(SharedDataModel("advertisementUpdateTimeInStr", value))
    }

    /**
     * -1 means never stored; the schedule, gen-timestamp and reserveCotBBDO getters below use the
     * same default.
     */
    fun getLimitsLastUpdated(): Long {
        return ((queryBuilder().where().eq("key", "limitsLastUpdated").queryForFirst())?.value
            ?: "-1").toLong()
    }

    fun setLimitsLastUpdated(value: Long) {
        createOrUpdate(SharedDataModel("limitsLastUpdated", value.toString()))
    }

    fun getScheduleLastUpdated(): Long {
        return ((queryBuilder().where().eq("key", "scheduleLastUpdated").queryForFirst())?.value
            ?: "-1").toLong()
    }

    fun setScheduleLastUpdated(value: Long) {
        createOrUpdate(SharedDataModel("scheduleLastUpdated", value.toString()))
    }

    /**
     * The key embeds frameID; for example, frameID 7 writes the row genTimeStamp7, so each frame
     * keeps its own timestamp.
     */
    fun saveGenTimestamp(frameID: Long, value: Long) {
        createOrUpdate(SharedDataModel("genTimeStamp$frameID",value.toString()))
    }

    fun getGenTimestamp(frameID: Long): Long {
        return ((queryBuilder().where().eq("key",  "genTimeStamp$frameID").queryForFirst())?.value
            ?: "-1").toLong()
    } 

    /**
     * The stored key is spelled resereCotBBDOLastUpdated, unlike the method name. The getter and
     * setter must keep using the identical literal to reach the same row.
     */
    fun getReserveCotBBDOLastUpdated(): Long {
        return ((queryBuilder().where().eq("key", "resereCotBBDOLastUpdated").queryForFirst())?.value
            ?: "-1").toLong()
    }

    fun setReserveCotBBDOLastUpdated(value: Long) {
        createOrUpdate(SharedDataModel("resereCotBBDOLastUpdated", value.toString()))
    }
}
