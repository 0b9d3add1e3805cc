/*
 * Maps one row of the ORMLite "files" table, recording a file's media id, name, remote directory,
 * size, timestamps and local path. The key is not stored independently but rebuilt from three
 * other fields every time it is read. Equality and hashing look only at name and directory, so
 * records for the same file under different media ids compare equal. updateData produces a fresh
 * copy bound to a new local path and media id.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "files")
class FileModel {

    /**
     * The getter ignores the backing field and always derives the key, e.g. mediaId "m1", name
     * "a.jpg", directory "img" gives "m1/a.jpg/img".
     */
    @DatabaseField(id = true, useGetSet = true)
    var id = ""
        get() {
            return "$mediaId/$name/$ftpFileDirectory"
        }

    @DatabaseField
    var mediaId = ""

    @DatabaseField
    var name = ""

    @DatabaseField
    var lastModified = -1L

    @DatabaseField
    var localPath = ""

    @DatabaseField
    var ftpFileDirectory = ""

    @DatabaseField
    var size = -1L

    @DatabaseField
    var deletedTime: Long? = null

    var oldModified = -1L

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FileModel

        if (name != other.name) return false
        if (ftpFileDirectory != other.ftpFileDirectory) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + ftpFileDirectory.hashCode()
        return result
    }

    fun updateData(localPath: String, mediaId: String): FileModel {
        val newFile = FileModel()
        newFile.name = this.name
        newFile.size = this.size
        newFile.lastModified = this.lastModified
        newFile.oldModified = this.oldModified
        newFile.ftpFileDirectory = this.ftpFileDirectory
        newFile.localPath = localPath
        newFile.mediaId = mediaId
        // Because the getter derives the key, the copy's id reflects the new mediaId, not this
        // object's.
        newFile.id = this.id
        // Clears deletedTime so the copy counts as not deleted.
        newFile.deletedTime = null
        return newFile
    }

    override fun toString(): String {
        return "FileModel(id=$id, mediaId='$mediaId', name='$name', lastModified=$lastModified, localPath='$localPath', ftpFileDirectory='$ftpFileDirectory', size=$size, oldModified=$oldModified)"
    }
}
