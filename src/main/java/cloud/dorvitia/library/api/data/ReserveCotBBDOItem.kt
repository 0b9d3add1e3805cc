/*
 * One reserved advertisement with a date range and schedule slots; as a plain class, it compares
 * by identity.
 */
package cloud.dorvitia.library.api.data

class ReserveCotBBDOItem(
    val id : Long,
    val created : Long,
    val startDate : Long,
    val endDate : Long,
    val advertisement : Long,
    val schedule : List<ReserveCotBBDOTime>
)
