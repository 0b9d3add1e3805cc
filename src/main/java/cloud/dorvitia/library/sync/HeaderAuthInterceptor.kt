/*
 * Stamps every request passing through its client with the configured header token key and value,
 * replacing any header of that name, then passes it on.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.library.model.AuthConfig
import okhttp3.Interceptor
import okhttp3.Response

internal class HeaderAuthInterceptor(private val authData: AuthConfig) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
                .header(authData.headerAuthData!!.key!!, authData.headerAuthData!!.value!!)
                .build()
        return chain.proceed(request)
    }
}
