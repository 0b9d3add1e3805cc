/*
 * Immutable record holding a numeric customer id and its name.
 */
package cloud.dorvitia.library.api.data

data class Customer(val id: Long, val name: String)
