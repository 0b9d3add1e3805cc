/*
 * Describes a weighted, optionally named category whose identity is its id alone.
 */
package cloud.dorvitia.planner.model

data class Category(
        val id: Int,
        val weight: Int = 0,
        val name: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Category) return false
        // Weight and name are ignored, so differing copies match.
        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
