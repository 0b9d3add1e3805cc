/*
 * Describes one person by gender and age segment, with an optional age and uuid.
 */
package cloud.dorvitia.library.api.data

data class People(
    val gender: String,
    val age: Int?,
    val ageSegment:String,
    val uuid: String?
)
