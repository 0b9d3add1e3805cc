/*
 * Links a frame to the ReserveCotBBDOItem entries reserved for it.
 */
package cloud.dorvitia.library.api.data

data class ReserveCotBBDOPlaylist(
    val frame : Long,
    val playlist : List<ReserveCotBBDOItem>
)
