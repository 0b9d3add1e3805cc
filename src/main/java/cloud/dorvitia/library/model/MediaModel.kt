/*
 * Holds one media item's source url, destination path and sync settings as a row of the media
 * table. Its mapping list is not a column; MediaDao.saveMedia writes its entries to
 * media_adv_frame.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "media")
class MediaModel {
    @DatabaseField(id = true)
    var id: String = ""

    @DatabaseField
    var media: String = ""

    @DatabaseField
    var url: String = ""

    @DatabaseField
    var destinationPath: String = ""

    @DatabaseField
    var syncFolder: Boolean = false

    @DatabaseField
    var syncRecursive: Boolean = false

    @DatabaseField(dataType = DataType.ENUM_STRING)
    var syncMode : SyncType = SyncType.atomic

    var advAndFrameMapping: MutableList<MediaAdvFrameModel> = ArrayList()


    /**
     * Equality uses only url and destinationPath. Two models with different ids but the same
     * source and target are therefore equal, and hashCode combines the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return url == (other as MediaModel).url && destinationPath == other.destinationPath
    }

    override fun hashCode(): Int {
        return 31 * url.hashCode() + destinationPath.hashCode()
    }

    /**
     * Compares every persisted field except id, so it can tell apart models that equals treats as
     * the same but whose sync settings differ.
     */
    fun customEquals(other: MediaModel): Boolean {
        if (media != other.media) return false
        if (url != other.url) return false
        if (destinationPath != other.destinationPath) return false
        if (syncFolder != other.syncFolder) return false
        if (syncRecursive != other.syncRecursive) return false
        if (syncMode != other.syncMode) return false
        return true
    }

    override fun toString(): String {
        return "MediaModel(id=$id, media='$media', url='$url', destinationPath='$destinationPath', syncFolder=$syncFolder, syncRecursive=$syncRecursive, syncMode=$syncMode)"
    }


}
