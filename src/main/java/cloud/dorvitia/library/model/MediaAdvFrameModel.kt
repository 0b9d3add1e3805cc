/*
 * ORMLite row linking a media id to a frame and an advertisement.
 */
package cloud.dorvitia.library.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "media_adv_frame")
class MediaAdvFrameModel(
  @DatabaseField var mediaId: String = "",
  @DatabaseField var frameId: Long = -1,
  @DatabaseField var adId: Long = 0
) {
  /**
   * Set once at construction, so "a", 3, 7 gives the key "a-3-7".
   */
  @DatabaseField(id = true)
  var id: String = "$mediaId-$frameId-$adId"
    override fun toString(): String {
        return id
    }
}
