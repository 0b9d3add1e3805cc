/*
 * Another SelectionResult subtype that only passes its nullable advertisement to the base class.
 */
package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.model.Advertisement

class PrimarySelection(advertisement: Advertisement?) : SelectionResult(advertisement)
