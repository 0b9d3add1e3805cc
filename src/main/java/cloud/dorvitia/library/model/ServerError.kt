/*
 * Error response whose status defaults to BAD_REQUEST, with message and trigger.
 */
package cloud.dorvitia.library.model

import fi.iki.elonen.NanoHTTPD

data class ServerError(
    val status: NanoHTTPD.Response.IStatus = NanoHTTPD.Response.Status.BAD_REQUEST,
    val message: String,
    val trigger: String
) : ServerResponse()
