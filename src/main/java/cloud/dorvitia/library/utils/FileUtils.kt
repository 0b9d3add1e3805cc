/*
 * Extracts zip archives into a folder, deletes file trees, searches a folder tree for an
 * index.html, and stores a version number in a small file. The functions share no state beyond the
 * logger. readVersionFromFile reads back the big-endian four-byte integer that writeVersionToFile
 * writes.
 */
package cloud.dorvitia.library.utils

import cloud.dorvitia.commonapi.constants.DeviceType
import cloud.dorvitia.library.LibraryFactory
import org.slf4j.LoggerFactory
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object FileUtils {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Returns (true, null) when at least one entry was extracted, (false, null) for an archive
     * with no entries, and (false, exception) when an IOException occurs; in that case, files
     * extracted before the failure stay on disk.
     */
    @Throws(IOException::class)
    fun unzip(zipFile: File, decompressFolder: File, deleteZip: Boolean = true) : Pair<Boolean, Exception?> {
        var zipInputStream: ZipInputStream? = null
        var bufferedOutputStream: FileOutputStream? = null
        return try {
            zipInputStream = ZipInputStream(FileInputStream(zipFile))
            var ze: ZipEntry? = null
            val bytesIn = ByteArray(BUFFER_SIZE)
            var read: Int
            var isArchiveHasAnyEntry = false
            // entries that would resolve outside the target folder are rejected
            val targetPath = decompressFolder.canonicalPath + File.separator
            while (zipInputStream.nextEntry.also { ze = it } != null) {
                isArchiveHasAnyEntry = true
                if (ze!!.isDirectory) {
                    val dir = File(decompressFolder, ze!!.name)
                    // The separator is appended to both sides so that a sibling with a shared
                    // prefix fails the check; for example, with target "/data/out/", an entry
                    // resolving to "/data/outx/a" gives "/data/outx/a/", which does not match.
                    if (!(dir.canonicalPath + File.separator).startsWith(targetPath))
                        throw IOException("Zip entry outside target folder: ${ze!!.name}")
                    if (!dir.exists())
                        dir.mkdirs()
                } else {
                    val file = File(decompressFolder, ze!!.name)
                    if (!(file.canonicalPath + File.separator).startsWith(targetPath))
                        throw IOException("Zip entry outside target folder: ${ze!!.name}")
                    if (!file.parentFile.exists())
                        file.parentFile.mkdirs()
                    bufferedOutputStream = FileOutputStream(file)
                    // ZipInputStream.read returns only the current entry's bytes and returns -1 at
                    // its end, so this loop copies exactly one entry per file.
                    while (zipInputStream.read(bytesIn).also { read = it } > 0) {
                        bufferedOutputStream.write(bytesIn, 0, read)
                    }
                    bufferedOutputStream.flush()
                    bufferedOutputStream.close()
                }

            }
            zipInputStream.closeEntry()
            log.debug("unzip complete is valid {}", isArchiveHasAnyEntry)
            Pair(isArchiveHasAnyEntry, null)
        } catch (e: IOException) {
            log.error("unzip error", e)
            return Pair(false, e)
        } finally {
            try {
                // This covers a stream left open when a write or flush throws partway through an
                // entry.
                bufferedOutputStream?.close()
            } catch (ioe: IOException) {
                log.error("unzip close error", ioe)
            }
            try {
                zipInputStream?.close()
            } catch (ioe: IOException) {
                log.error("unzip close error", ioe)
            }
            // The archive is removed after both success and failure whenever deleteZip is true.
            if (deleteZip) zipFile.delete()
        }

    }

    private const val BUFFER_SIZE = 8192

    /**
     * Each file is first renamed to its absolute path with the current millis appended, and then
     * the renamed file is deleted; directories are emptied depth-first before they are deleted.
     */
    fun deleteRecursively(file: File) {
        if (file.isFile){
            val temp = File(file.absolutePath + System.currentTimeMillis())
            file.renameTo(temp)
            temp.delete()
        }
        else if(file.isDirectory) {
            for (inner in file.listFiles())
                deleteRecursively(inner)

            file.delete()
            val temp = File(file.absolutePath + System.currentTimeMillis())
            file.renameTo(temp)
            temp.delete()
        }
    }

    /**
     * Searches depth-first and returns the absolute path of the first match, or null when the
     * argument is not a directory or no index.html exists; the stable sort puts plain files ahead
     * of subdirectories, so a shallower match wins within each folder.
     */
    fun findIndexHtml(file: File): String? {
        if (file.isDirectory) {
            val files = file.listFiles()
            // plain files are visited before subdirectories
            files?.asSequence()?.sortedWith(compareBy<File> { it.isDirectory })?.forEach { f ->
                if (f.isFile && f.name == "index.html") {
                    return f.absolutePath
                }
                if (f.isDirectory) {
                    findIndexHtml(f)?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Does nothing on Android; otherwise it overwrites the file with the version as four
     * big-endian bytes, so 3 is stored as 00 00 00 03.
     */
    fun writeVersionToFile(path: String, version: Int) {
        if (LibraryFactory.deviceType != DeviceType.ANDROID) {
            log.debug("saveDbVersionToFile path {} version {}", path, version)
            DataOutputStream(FileOutputStream(path)).use {
                it.writeInt(version)
            }
        }
    }

    fun readVersionFromFile(path: String): Int {
        // ByteBuffer defaults to big-endian, matching DataOutputStream; only the first four bytes
        // are read, and a file shorter than four bytes makes getInt throw
        // IndexOutOfBoundsException.
        val version = File(path).readBytes().let {
            val data = ByteBuffer.wrap(it)
            data.getInt(0)
        }
        log.debug("readIntFromPath path {} version {}", path, version)
        return version
    }
}
