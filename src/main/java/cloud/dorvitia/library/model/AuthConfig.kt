/*
 * Holds the chosen auth type with nullable data for the token, basic and user-password schemes.
 */
package cloud.dorvitia.library.model

data class AuthConfig(val type: AuthType, val headerAuthData: TokenAuthData?, val basicAuthData: BasicAuthData?, val userPasswordAuthData: UserPasswordAuthData?)
