package cloud.dorvitia.library.sync

import cloud.dorvitia.library.model.UserPasswordAuthData

private interface UserCredentialSource {
    fun getLogin(id: Long): String

    fun getAuthData(id: Long): UserPasswordAuthData

    fun findToken(id: Long): String?

}
