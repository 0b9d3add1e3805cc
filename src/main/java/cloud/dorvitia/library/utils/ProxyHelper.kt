/*
 * Turns LibraryFactory.proxyData into OkHttp proxy settings. Both factories return null when no
 * proxy data is set. An authenticator is built only when both user and password are present; it
 * answers proxy challenges with Basic credentials.
 */
package cloud.dorvitia.library.utils

import cloud.dorvitia.api.server.v1_2.data.ProxyData
import cloud.dorvitia.library.LibraryFactory
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

object ProxyHelper {

    fun createProxy(): Proxy? {
        val proxyData = LibraryFactory.proxyData
        return proxyData?.let {
            Proxy(it.type, InetSocketAddress(it.host, it.port))
        }
    }

    fun createProxyAuthenticator(): Authenticator? {
        val proxyData = LibraryFactory.proxyData
        return proxyData?.let {
            if (it.password != null && it.user != null) {
                ProxyAuthenticator(it)
            } else {
                null
            }
        }
    }

    private class ProxyAuthenticator(private val data: ProxyData) : Authenticator {

        /**
         * Each challenge repeats the failed request with a Proxy-Authorization header built from
         * the stored user and password.
         */
        override fun authenticate(route: Route?, response: Response): Request? {
            val credential = Credentials.basic(data.user, data.password)
            return response.request().newBuilder()
                .header("Proxy-Authorization", credential)
                .build()
        }
    }
}
