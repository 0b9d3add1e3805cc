/*
 * Wraps a list of schedules with one shared lastUpdated stamp.
 */
package cloud.dorvitia.library.api.data

data class ImpressionScheduleList(
	val lastUpdated: Long,
	val list: List<ImpressionSchedule>
)
