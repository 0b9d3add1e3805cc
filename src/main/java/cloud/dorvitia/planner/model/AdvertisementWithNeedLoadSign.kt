/*
 * Pairs an optional advertisement with a needLoad flag.
 */
package cloud.dorvitia.planner.model

data class AdvertisementWithNeedLoadSign(val ad: Advertisement?, val needLoad: Boolean)
