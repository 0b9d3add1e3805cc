/*
 * Enumerates the two CotType values, pShort and pReserv, that CotImpression carries.
 */
package cloud.dorvitia.library.api.data

enum class CotType {
    pShort, pReserv
}
