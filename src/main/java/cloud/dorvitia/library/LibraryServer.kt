/*
 * Runs an embedded HTTP and WebSocket server on port 9036 that lets local clients fire triggers,
 * report media metrics, and read playlist, status and OTS configuration data. serveHttp routes
 * each request by method and path, hands the work to the ServerClient or OtsManager, and turns the
 * result or any caught exception into a JSON response. Each WebSocket upgrade creates a
 * ClientSocket, which adds itself to and removes itself from the shared socket list that broadcast
 * writes to.
 */
package cloud.dorvitia.library

import cloud.dorvitia.library.api.data.OtsMetricData
import cloud.dorvitia.library.core.ServerClient
import cloud.dorvitia.library.model.AnnotatedDeserializer
import cloud.dorvitia.library.model.ServerError
import cloud.dorvitia.library.model.ServerSuccess
import cloud.dorvitia.library.model.Trigger
import cloud.dorvitia.library.sync.OtsManager

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import fi.iki.elonen.NanoWSD

import java.io.IOException
import java.util.Vector

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LibraryServer(
    serverCallback: ServerClient,
    otsManager: OtsManager)
    : NanoWSD(9036) {

    /**
     * Holds the currently open WebSocket clients. Every read and write of this list goes through
     * synchronized(sockets), so adds, removes and broadcast iteration never interleave.
     */
    private val sockets: Vector<ClientSocket> = Vector()
    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Shared with ClientSocket for its outgoing messages. Trigger is deserialized through
     * AnnotatedDeserializer.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Trigger::class.java, AnnotatedDeserializer<Trigger>())
        .create()

    private val serverCallback: ServerClient = serverCallback
    private val otsManager: OtsManager = otsManager


    fun addSocket(socket: ClientSocket) {
        synchronized(sockets) { sockets.add(socket) }
    }

    fun removeSocket(socket: ClientSocket) {
        synchronized(sockets) { sockets.remove(socket) }
    }

    /**
     * A timeout of 0 disables socket read timeouts, and false makes NanoHTTPD run its listener
     * threads as non-daemon, so they keep the JVM alive.
     */
    override fun start() { super.start(0, false) }

    override fun openWebSocket(ihttpSession: IHTTPSession): WebSocket {
        return ClientSocket(logger, this, ihttpSession)
    }

    override fun serveHttp(session: IHTTPSession): Response {
        // Stays "unknown" unless an execute-trigger body is parsed, so error responses raised
        // before that point, or on other routes, report this name.
        var triggerName = "unknown"

        try {
            when (session.method) {
                Method.POST -> {
                    val uri: String = session.uri

                    when {
                        // matches requires the whole URI to fit, so "/execute-trigger/42" routes
                        // here but "/execute-trigger/42/x" falls through to the invalid path
                        // error.
                        uri.matches(Regex("^/execute-trigger/[\\d]+")) -> {
                            val files = LinkedHashMap<String, String>()
                            // NanoHTTPD places a non-form request body under the postData key of
                            // this map. parseBody can throw IOException or ResponseException,
                            // which are handled below.
                            session.parseBody(files)
                            gson.fromJson(files["postData"], Map::class.java)
                            val trigger = gson.fromJson(files["postData"], Trigger::class.java)
                            triggerName = trigger.trigger
                            // Takes the digits after the last slash, so "/execute-trigger/42"
                            // gives 42. A digit string beyond Long range throws
                            // NumberFormatException, which the generic handler reports as
                            // INTERNAL_ERROR.
                            val frameId = uri.split("/").last().toLong()
                            logger.debug("Trigger {} frame {}", trigger, frameId)

                            val response = serverCallback.requestWithTrigger(frameId, trigger)

                            return response.toResponse(gson)
                        }
                        uri.matches(Regex("^/media-metering")) -> {
                            // Unlike execute-trigger, this route reads the frame id from the query
                            // string. A missing or non-numeric value returns an error before the
                            // body is read.
                            val frameIdParam = session.parms["frameId"]
                                ?: return ServerError(message = "Params frameId not found", trigger = triggerName
                                ).toResponse(gson)

                            val frameId = frameIdParam.toLongOrNull() ?: return ServerError(
                                message = "Params frameId is not valid", trigger = triggerName).toResponse(gson)

                            val files = LinkedHashMap<String, String>()
                            session.parseBody(files)
                            gson.fromJson(files["postData"], Map::class.java)

                            val data = gson.fromJson(files["postData"], OtsMetricData::class.java)

                            // Gson yields null for a missing or empty body. In that case no metric
                            // is sent, yet the reply still reports ok.
                            data?.let { serverCallback.sendMetric(data, frameId) }
                            return newFixedLengthResponse(
                                Response.Status.OK,
                                "application/json",
                                gson.toJson(mapOf("result" to "ok")))
                        }
                    }

                    return ServerError(message = "Invalid request path", trigger = triggerName).toResponse(gson)
                }
                Method.GET -> {
                    when {
                        session.uri.matches(Regex("^/current-playlist")) -> {
                            val frameIdParam = session.parms["frameId"]
                                ?: return ServerError(message = "Params frameId not found", trigger = triggerName
                                ).toResponse(gson)

                            val frameId = frameIdParam.toLongOrNull() ?: return ServerError(
                                message = "Params frameId is not valid", trigger = triggerName).toResponse(gson)

                            val response = serverCallback.fetchResponse(frameId)

                            return response.toResponse(gson)
                        }
                        session.uri.matches(Regex("^/advertisements")) -> {
                            val response = serverCallback.fetchStatus()
                            return response.toResponse(gson)
                        }
                        // A null loadedConfigs means no configuration is loaded. Both outcomes
                        // answer as ServerSuccess and differ only in the success flag and the
                        // config field.
                        session.uri.matches(Regex("^/ots-config")) -> {
                            val configs = otsManager.loadedConfigs

                            if (configs == null) {
                                return ServerSuccess(
                                    jsonElement = JsonObject().apply { addProperty("success", false) }
                                ).toResponse(gson)
                            }

                            return ServerSuccess(
                                jsonElement = JsonObject().apply {
                                    addProperty("success", true)
                                    add("config", gson.toJsonTree(configs))
                                }
                            ).toResponse(gson)
                        }
                        else -> {
                            return ServerError(message = "Unsupported method", trigger = triggerName).toResponse(gson)
                        }
                    }
                }
                else -> {
                    return ServerError(message = "Unsupported method", trigger = triggerName).toResponse(gson)
                }
            }
        } catch (ioe: IOException) {
            // IOException maps to INTERNAL_ERROR, and ResponseException keeps its own status. JSON
            // errors pass no status and so take ServerError's default. Anything else falls to the
            // final handler.
            return ServerError(Response.Status.INTERNAL_ERROR, "SERVER INTERNAL ERROR: ${ioe.message}", triggerName).toResponse(gson)
        } catch (re: ResponseException) {
            return ServerError(re.status, re.message ?: "unknown", triggerName).toResponse(gson)
        } catch (e: JsonParseException) {
            return ServerError(message = e.message ?: "Body is not valid", trigger = triggerName).toResponse(gson)
        } catch (e: Exception) {
            return ServerError(Response.Status.INTERNAL_ERROR, e.toString(), triggerName).toResponse(gson)
        }

    }

    /**
     * Sends the text to each registered socket that is still open. A failed send is logged and the
     * loop moves on, so one broken client does not stop delivery to the rest. While it runs, add
     * and remove wait on the same lock.
     */
    fun broadcast(message: String) {
        synchronized(sockets) {
            for (socket in sockets) {
                try {
                    if (socket.isOpen) socket.send(message)
                } catch (e: IOException) {
                    logger.error("Unable send message for client {}", socket.toString())
                }
            }
        }
    }

    companion object {

    }
}
