/*
 * Holds one request setup (period, url, template keys and optional auth) and checks that the auth
 * block carries the data its auth type needs.
 */
package cloud.dorvitia.library.model

import org.slf4j.Logger

data class OtsConfig(
    val period: Long,
    val url: String,
    val template: OtsTemplateValues,
    val authConfig: AuthConfig?
) {

    /**
     * Returns false with a warning naming frameId only when the auth type's matching data field is
     * null; a null authConfig or any other type passes.
     */
    fun authConfigIsValid(log: Logger, frameId: Long): Boolean {
        if (authConfig != null && authConfig.type == AuthType.HEADER_TOKEN && authConfig.headerAuthData == null) {
            log.warn("Invalid authConfig data for frame {}. Required `headerAuthData`", frameId)
            return false
        }
        if (authConfig != null && authConfig.type == AuthType.BASIC && authConfig.basicAuthData == null) {
            log.warn("Invalid authConfig data for frame {}. Required `basicAuthData`", frameId)
            return false
        }
        if (authConfig != null && authConfig.type == AuthType.USER_PASSWORD && authConfig.userPasswordAuthData == null) {
            log.warn(
                "Invalid authConfig data for frame {}. Required `userPasswordAuthData`",
                frameId
            )
            return false
        }
        return true
    }

    /**
     * Maps every given frame id to this same instance; duplicate ids collapse into one key, and an
     * empty list gives an empty map.
     */
    fun toMap(frames: List<Long>): HashMap<Long, OtsConfig> {
        val _map = HashMap<Long, OtsConfig>()
        frames.forEach {
            _map[it] = this
        }
        return _map
    }
}
