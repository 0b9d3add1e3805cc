/*
 * Root of the reservation tree: a lastUpdated value plus ReserveCotBBDOPlaylist entries.
 */
package cloud.dorvitia.library.api.data

data class ReserveCotBBDO(
    val lastUpdated : Long,
    val list : List<ReserveCotBBDOPlaylist>
)
