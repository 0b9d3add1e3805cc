// Replaces the outside utils module's JSON file helper (cloud.dorvitia.utils.FileRWUtils).
package cloud.dorvitia.utils

import com.google.gson.Gson
import java.io.File
import java.io.FileWriter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object FileRWUtils {
    val gson: Gson = Gson()

    val log: Logger = LoggerFactory.getLogger(FileRWUtils::class.java)

    /** Writes [obj] as JSON to a temporary file beside [file], then moves it over [file] in one step. */
    fun safeWriteJson(obj: Any, file: File) {
        val tmp = File(file.absoluteFile.parentFile, file.name + ".tmp")
        FileWriter(tmp).use { gson.toJson(obj, it) }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
