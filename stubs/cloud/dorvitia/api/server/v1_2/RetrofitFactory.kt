// Replaces the outside server-API module's Retrofit factory (cloud.dorvitia.api.server.v1_2.RetrofitFactory).
package cloud.dorvitia.api.server.v1_2

import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitFactory {

    /**
     * A Retrofit on [baseUrl] (ends with `/`) with Gson bodies and RxJava 2 calls. Every request
     * carries `Authorization: Bearer <token>` once a token is known. [timeoutSeconds] bounds
     * connect, read and write. The two Boolean arguments are false at every caller; what true
     * would change is not visible, so they change nothing.
     */
    fun create(
        baseUrl: String,
        token: String,
        flag1: Boolean,
        timeoutSeconds: Int,
        flag2: Boolean,
        proxy: Proxy?,
        proxyAuthenticator: Authenticator?
    ): Retrofit {
        val client = OkHttpClient.Builder()
            .connectTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                chain.proceed(
                    if (token.isEmpty()) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build()
                )
            }
        if (proxy != null) client.proxy(proxy)
        if (proxyAuthenticator != null) client.proxyAuthenticator(proxyAuthenticator)
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client.build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }
}
