/*
 * Plain value that carries advertisement, duration and frame numbers together with a uuid string.
 */
package cloud.dorvitia.library.api.data

data class WebSocketAdvInfo (
    val advertisement: Long,
    val duration: Long,
    val frame: Long,
    val uuid: String)
