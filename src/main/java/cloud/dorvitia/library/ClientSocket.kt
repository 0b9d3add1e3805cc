/*
 * Handles one WebSocket connection for LibraryServer. On open it registers with the server so
 * broadcasts reach it, and it pushes a playerData message listing local IP addresses. On close it
 * unregisters and disposes any held subscription. Pong, error and incoming text frames are only
 * logged.
 */
package cloud.dorvitia.library

import cloud.dorvitia.library.api.data.WebSocketData

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD

import io.reactivex.disposables.Disposable

import java.io.IOException

import org.slf4j.Logger

class ClientSocket(
        private val logger: Logger,
        private val server: LibraryServer,
        handshakeRequest: NanoHTTPD.IHTTPSession
    ) : NanoWSD.WebSocket(handshakeRequest) {

    private var disposable: Disposable? = null

    override fun onOpen() {
        logger.debug("WS connection open")
        server.addSocket(this)

        // Joins the host addresses into one string separated by ", ", so two addresses A and B
        // yield "A, B" under the ipAddresses key.
        val ips = LibraryFactory.ipAddressList.map { it.hostAddress }
            .joinToString(separator = ", ") { it }
        val data = mapOf("ipAddresses" to ips)

        send(server.gson.toJson(WebSocketData("playerData", data, null)))
    }

    override fun onClose(code: NanoWSD.WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
        logger.debug("WS connection close")
        // Unregistering stops later broadcasts from iterating over this closed socket.
        server.removeSocket(this)
        disposable?.dispose()
    }

    override fun onPong(pong: NanoWSD.WebSocketFrame?) {
        logger.debug("WS pong {} ", pong.toString())
    }

    override fun onException(exception: IOException?) {
        logger.warn("WS exception", exception)
    }

    override fun onMessage(webSocketFrame: NanoWSD.WebSocketFrame) {
        try {
            logger.warn("on Message {}", webSocketFrame.textPayload)
        } catch (e: IOException) {
        }
    }

}
