/*
 * Carries a user and password pair as one immutable value.
 */
package cloud.dorvitia.library.model

data class BasicAuthData(
        val user: String,
        val password: String
)
