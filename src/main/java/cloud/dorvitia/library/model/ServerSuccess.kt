/*
 * A success reply carrying a JSON element that toResponse sends with status OK.
 */
package cloud.dorvitia.library.model

import com.google.gson.JsonElement

data class ServerSuccess(val jsonElement: JsonElement) : ServerResponse() {
}
