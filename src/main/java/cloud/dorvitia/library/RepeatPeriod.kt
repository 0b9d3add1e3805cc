/*
 * Lists the repeat periods, each with a lowercase string form in type.
 */
package cloud.dorvitia.library

enum class RepeatPeriod(val type: String) {
    DAY("day"), WEEK("week"), MONTH("month"), NO_REPEAT("no_repeat")
}
