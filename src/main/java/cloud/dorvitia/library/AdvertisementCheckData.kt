/*
 * Holds an id paired with its last-changed value.
 */
package cloud.dorvitia.library

data class AdvertisementCheckData(val id: Long,
                                  val lastChanged: Long)
