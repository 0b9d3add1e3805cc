/*
 * Holds a string key with a value of any non-null type.
 */
package cloud.dorvitia.library.api.data

data class KeyValueData(
    val key: String,
    val value: Any
)
