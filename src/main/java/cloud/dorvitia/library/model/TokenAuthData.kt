/*
 * Immutable pair of a key string and a value string.
 */
package cloud.dorvitia.library.model

data class TokenAuthData(val key:String, val value:String)
