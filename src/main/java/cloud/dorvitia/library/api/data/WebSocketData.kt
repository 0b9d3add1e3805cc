/*
 * Wraps a payload of any type T with its event type string and nullable advertisement info.
 */
package cloud.dorvitia.library.api.data

data class WebSocketData<T>(
    val eventType: String,
    val event : T,
    val advInfo : WebSocketAdvInfo?)
