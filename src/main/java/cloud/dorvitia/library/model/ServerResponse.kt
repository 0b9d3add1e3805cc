/*
 * Converts a sealed server reply into a NanoHTTPD fixed-length JSON response. toResponse branches
 * on the concrete subtype, serialises either an error map or the success payload with the supplied
 * Gson, and adds a wildcard CORS header to the result.
 */
package cloud.dorvitia.library.model

import com.google.gson.Gson
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse

sealed class ServerResponse() {
	fun toResponse(gson: Gson): Response {
		return when (this) {
			is ServerError -> newFixedLengthResponse(status, "application/json", gson.toJson(
				mapOf("error" to status.requestStatus, "reason" to message, "trigger" to trigger)
			)).apply {
				addHeader("Access-Control-Allow-Origin", "*")
			}
			is ServerError412 -> newFixedLengthResponse(status, "application/json", gson.toJson(
				mapOf("error" to status.requestStatus, "reason" to message, "trigger" to trigger, "possible-timeout" to possibleTimeout)
			)).apply {
				addHeader("Access-Control-Allow-Origin", "*")
			}
			is ServerSuccess -> newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(jsonElement)).apply {
				addHeader("Access-Control-Allow-Origin", "*")
			}
		}
	}
}
