/*
 * Keeps a planner logging switch in a JSON config file beside the player folder and uses it to
 * decide how planning events are reported. The config is read once, when the object is first used,
 * into loggingEnabled. When the switch is on, every call logs at info level, and
 * savePlanningResult also writes each plan response to its own JSON file in that directory. When
 * it is off, the same messages go to debug and no files are written.
 */
package cloud.dorvitia.library.utils

import cloud.dorvitia.library.LibraryFactory
import cloud.dorvitia.library.api.data.MediaPlanPart
import cloud.dorvitia.library.api.data.MediaPlanResponse
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Comparator
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object PlanningLogger {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)
    /**
     * This is the parent of LibraryFactory.csPlayerFolder. Both the config file and every dumped
     * plan file are placed here.
     */
    private val outputDirectory: File = File(LibraryFactory.csPlayerFolder).parentFile
    private val configFile = File(outputDirectory, "plannerLogging.json")
    /**
     * The pattern renders day.month.year, then hour:minute:second, then a time zone abbreviation.
     * It is used both for the readable time fields and for the dump file names.
     */
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss z")
    private val gson = GsonBuilder().serializeNulls().setPrettyPrinting().create()

    /**
     * This is assigned only in init, so edits to the config file take effect only after a restart.
     */
    private var loggingEnabled: Boolean

    init {
        // On the first run a default config with enableLogging = false is written, so logging
        // stays off until someone edits that file.
        if(!configFile.exists()) {

            configFile.createNewFile()

            val config = JsonObject().apply { addProperty("enableLogging", false) }
            val json = gson.toJson(config)

            configFile.writeText(json)
        }

        // An unreadable or malformed config file leaves logging disabled
        loggingEnabled = try {
            val fileContent = FileReader(configFile).use {reader ->
                gson.fromJson<Map<String, Any?>>(reader, object: TypeToken<Map<String, Any?>>() {}.type)
            }

            // Only a JSON boolean enables logging. A string "true" fails the as? Boolean cast and
            // falls back to false.
            fileContent["enableLogging"].let { it as? Boolean } ?: false
        }
        catch (e: Throwable) {
            false
        }
    }

    /**
     * Returns the shared instance, so callers format times with the same pattern as the dump
     * files.
     */
    fun getDateFormat(): SimpleDateFormat {
        return dateFormat
    }

    fun logCheckPlanningData(planningIsActive: Boolean?, frameId: Long) {
        if(loggingEnabled) {
            // The logged isNotSaved value is the inverse of planningIsActive, and a null counts as
            // true.
            logger.info("Check planning data  for frame={} (isNotSaved now = {})", frameId, planningIsActive?.let { !it } ?: true)
        }
        else {
            logger.debug("Check planning data  for frame={} (isNotSaved now = {})", frameId, planningIsActive?.let { !it } ?: true)
        }
    }

    fun logPlanningResultCode(frameId: Long, statusCode: Int) {
        if(loggingEnabled) {
            logger.info("get planning data for frame={} result code = {}", frameId, statusCode)
        }
        else {
            logger.debug("get planning data for frame={} result code = {}", frameId, statusCode)
        }
    }

    fun savePlanningResult(frameId: Long, serverBody: MediaPlanResponse?) {

        if(loggingEnabled) {
            logger.info("Planning result  body  for frame={} {}", frameId, serverBody)

            // One timestamp feeds the numeric field, the readable field and the file name, so all
            // three match.
            val currentTimeStamp = System.currentTimeMillis()
            val currentTime = dateFormat.format(currentTimeStamp)

            val result = JsonObject().apply {
                addProperty("currentTime", currentTime)
                addProperty("currentTimestamp", currentTimeStamp)
                addProperty("frameId", frameId)
                addProperty("serverBodyIsNull", serverBody == null)

                if(serverBody != null) {
                    // Parts are sorted by start time before mapping. Each part becomes startTime
                    // (formatted), startTimestamp (raw) and entries. If parts is null, the tree is
                    // JSON null, and serializeNulls keeps the key.
                    add("parts", gson.toJsonTree(serverBody.parts?.sortedWith(StartTimeComparator())?.map { mapOf(
                        "startTime" to dateFormat.format(it.startTimeStamp), "startTimestamp" to it.startTimeStamp, "entries" to it.entries
                    ) }))
                }
                else {
                    add("parts", null)
                }
            }

            // Colons become dashes so the time can go into a file name. For example, frame 42 at
            // 14:07:09 gives a name containing "42_" followed by "14-07-09". Two saves of the same
            // frame within the same second write to the same file.
            FileWriter(File(outputDirectory, "mediaPlanData_${frameId}_${currentTime.replace(":", "-")}.json")).use {
                gson.toJson(result, it)
            }
        }
        else {
            logger.debug("Planning result  body  for frame={} {}", frameId, serverBody)
        }
    }

    /**
     * Sorts plan parts by startTimeStamp in ascending order through compareValues. The type
     * parameter is not enforced, and each argument is cast to MediaPlanPart.
     */
    class StartTimeComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            o1 as MediaPlanPart
            o2 as MediaPlanPart

            return compareValues(o1.startTimeStamp, o2.startTimeStamp)
        }
    }


}
