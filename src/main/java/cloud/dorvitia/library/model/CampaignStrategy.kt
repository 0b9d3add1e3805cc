/*
 * Lists the strategy values a campaign can carry, stored by constant name.
 */
package cloud.dorvitia.library.model

enum class CampaignStrategy {
    fixed, uniform, recommendation, programmatic
}
