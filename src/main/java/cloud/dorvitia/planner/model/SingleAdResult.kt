/*
 * Wraps one Advertisement for a Campaign, passing the ad's duration to AdvertisementResult.
 */
package cloud.dorvitia.planner.model

class SingleAdResult(campaign: Campaign, val ad : Advertisement) : AdvertisementResult(campaign, ad.duration)
