/*
 * Declares lookups keyed by a Long id: a stored token, a nullable token, and user-password auth
 * data.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.library.model.UserPasswordAuthData

interface UserCredentialSource {
    fun getStoredToken(id: Long): String

    fun getAuthData(id: Long): UserPasswordAuthData

    fun findToken(id: Long): String?

}
