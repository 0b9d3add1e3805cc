/*
 * Holds a display id with its pin, kept as a String rather than a number.
 */
package cloud.dorvitia.library.api.data

data class DisplayCredentials(
    val display: Long,
    val pin: String
)
