// Stands in for the STOMP client library (ua.naiksoftware.stomp): the client factory and its lifecycle events.
package ua.naiksoftware.stomp

import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import okhttp3.Credentials
import okhttp3.OkHttpClient
import ua.naiksoftware.stomp.client.StompClient

object Stomp {

    /**
     * A STOMP 1.1 client for the WebSocket at [uri]. [connectHttpHeaders] go on the WebSocket
     * handshake. Through an HTTP [proxy], credentials come from the process-wide
     * java.net.Authenticator.
     */
    @JvmStatic
    fun over(uri: String, connectHttpHeaders: Map<String, String>?, proxy: Proxy?): StompClient {
        val client = OkHttpClient.Builder()
        if (proxy != null) {
            client.proxy(proxy).proxyAuthenticator { _, response ->
                val address = proxy.address() as InetSocketAddress
                val credentials: PasswordAuthentication? = java.net.Authenticator.requestPasswordAuthentication(
                    address.hostString, null, address.port, "http",
                    response.challenges().firstOrNull()?.realm(), "Basic", null,
                    java.net.Authenticator.RequestorType.PROXY)
                credentials?.let {
                    response.request().newBuilder()
                        .header("Proxy-Authorization", Credentials.basic(it.userName, String(it.password)))
                        .build()
                }
            }
        }
        return StompClient(client.build(), uri, connectHttpHeaders ?: emptyMap())
    }
}

/** A change of the connection: [closeCode] and [reason] come with CLOSED, [exception] with ERROR. */
class LifecycleEvent(
    val type: Type,
    val closeCode: Int = 0,
    val reason: String? = null,
    val exception: Throwable? = null
) {
    enum class Type { OPENED, CLOSED, ERROR }
}
