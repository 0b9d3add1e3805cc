/*
 * Names the kinds of authentication an AuthConfig can select.
 */
package cloud.dorvitia.library.model

enum class AuthType{
    BASIC,
    HEADER_TOKEN,
    USER_PASSWORD,
    NONE
}
