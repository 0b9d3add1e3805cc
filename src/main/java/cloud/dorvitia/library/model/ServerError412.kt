/*
 * Error response like ServerError, with no default status and an added possibleTimeout.
 */
package cloud.dorvitia.library.model

import fi.iki.elonen.NanoHTTPD

data class ServerError412(
    val status: NanoHTTPD.Response.IStatus,
    val message: String,
    val trigger: String,
    val possibleTimeout: Long
) : ServerResponse()
