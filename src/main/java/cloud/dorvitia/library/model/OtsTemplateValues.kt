/*
 * Holds optional template key names.
 */
package cloud.dorvitia.library.model

data class OtsTemplateValues(
    val classKey: String?,
    val countKey: String?,
    val signalKey: String?,
    val addressKey: String?
) {
    /**
     * Returns 0 unless signalKey and addressKey are both set, otherwise 2, or 3 with classKey;
     * countKey never counts.
     */
    fun notNullFieldsCount(): Int {
        if (signalKey != null && addressKey != null) {
            var _count = 2
            if (classKey != null) {
                _count++
            }
            return _count
        }
        return 0
    }
}
