package cloud.dorvitia.library

import cloud.dorvitia.api.server.v1_2.data.DisplayConfig
import cloud.dorvitia.library.api.data.AdvertisementsNew
import com.google.gson.Gson
import java.io.File

/**
 * Backend data for the jobs RecordService starts, in the server's JSON form: a display with frame 7
 * (1920x1080) and campaign 1 with ads on that frame. [seed] stores it the way the sync and download
 * jobs do (DataSyncManager.saveDisplayConfig / saveAdvertisements, DisplayController.registerMedia,
 * DataSyncManager.saveLoadedInfo).
 */
object LocalSeed {
    val gson = Gson()

    fun config(type: String = "STATIC", lastUpdated: Long = 1, ownerId: Long = 3): DisplayConfig = gson.fromJson("""
        {"id":101,"screenName":"Test screen","displayAddress":"Lobby","position":{"lat":52.52,"lon":13.405},
         "windowSize":{"width":1920,"height":1080},"displayPlacementType":"INDOOR","type":"$type","tags":null,
         "frames":[{"id":7,"x":0,"y":0,"z":0,"w":1920,"h":1080,"mediaPlan":[],"mediaPlanId":null,"prevFrameId":null,
                    "nextFrameId":null,"province":"","direction":null}],
         "lastUpdated":$lastUpdated,"ownerId":$ownerId,"restart":false,"restartTime":null,
         "playerSettings":{"field1":"","filesKeepAlive":1,"field3":0,"field4":true,"field5":true,"field6":true,
                           "field7":"native","brightness":[],"field9":100,"field10":"software","field11":null,
                           "field12":null,"field13":null,"field14":true,"field15":"0 3 * * *","field16":true},
         "isTest":false,"group":null}""", DisplayConfig::class.java)

    /** One ad on frame 7; [syncInfo] is the JSON of its frame's `additionalInfo.syncInfo` entries. */
    fun ad(id: Long, media: String, durationMs: Int = 1500, syncInfo: String? = null): String = """
        {"id":$id,"title":"ad$id","timeSettings":null,"geoSettings":null,
         "frames":[{"id":7,"url":null,"media":"$media","variables":null,
                    "additionalInfo":${if (syncInfo == null) "null" else "{\"syncInfo\":[$syncInfo]}"}}],
         "media":"$media","type":"picture","active":true,"duration":$durationMs,"weight":1,"lastChanged":1,
         "showOptions":[],"programmaticProvider":null,"programmaticPlug":null}"""

    fun adsJson(vararg ads: String): String = """
        {"time":1,"count":${ads.size},"list":[{"campaignId":1,"campaignName":"c1","dateStart":0,"dateEnd":0,
         "plug":false,"recommendation":false,"gluingAd":false,"strategy":"uniform","advertisements":[${ads.joinToString(",")}],
         "separationCategories":null,"segmentationCategories":null,"customer":null}]}"""

    fun syncInfo(id: String, url: String, destination: String, folder: Boolean, recursive: Boolean, mode: String) =
        """{"id":"$id","url":"$url","destinationPath":"$destination",
            "ftpOptions":{"syncFolder":$folder,"syncRecursive":$recursive,"syncMode":"$mode"}}"""

    /**
     * Stores [config] (with frame 7) and [ads]; each ad's media named in [files] counts as
     * downloaded to that file and reported.
     */
    fun seed(host: TestHost, config: DisplayConfig, ads: String, ids: List<Long>, files: Map<String, File>) {
        val sql = host.factory.dataSyncManager
        sql.saveDisplayConfig(config)
        sql.saveAdvertisements(gson.fromJson(ads, AdvertisementsNew::class.java), System.currentTimeMillis(), ids)
        files.forEach { (media, file) -> host.factory.displayController.registerMedia(media, file.absolutePath, true, file.length()) }
        sql.saveLoadedInfo(ids.map { "${it}_7" }.toSet())
    }
}
