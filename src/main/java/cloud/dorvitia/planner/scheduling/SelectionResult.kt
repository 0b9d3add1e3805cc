/*
 * Sealed base for what CampaignRepository.selectResult returns, and its advertisement may be null.
 */
package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.model.Advertisement

sealed class SelectionResult(val advertisement: Advertisement?)
