/*
 * Impression kind, stored by name through ENUM_STRING in `ImpressionModel`.
 */
package cloud.dorvitia.library.model

enum class ImpressionType {
    programmatic
}
