/*
 * A SelectionResult subtype that adds no members, and its advertisement may be null.
 */
package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.model.Advertisement

class FallbackSelection(advertisement: Advertisement?) : SelectionResult(advertisement)
