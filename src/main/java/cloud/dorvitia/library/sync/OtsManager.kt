/*
 * Polls a configured HTTP endpoint per frame for MAC address data and keeps the latest result for
 * a configured lifetime. loadConfigs reads a frame-keyed config file, migrating or creating it on
 * first run. It then checks each entry and builds one Retrofit API per valid frame, with auth
 * wired into that frame's OkHttp client. fetchMacs triggers that load itself, replaces the frame's
 * subscription and walks the returned JSON with the template keys into an OtsMetricData. It stores
 * the result with a timestamp that getMetricData uses to expire it. For the USER_PASSWORD auth
 * type the class is the UserCredentialSource: an interceptor attaches the token kept by
 * DataSyncManager, and an authenticator calls findToken to log in again.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.library.LibraryFactory
import cloud.dorvitia.library.api.OtsApi
import cloud.dorvitia.library.api.data.MacAddress
import cloud.dorvitia.library.api.data.OtsMetricData
import cloud.dorvitia.library.model.AuthConfig
import cloud.dorvitia.library.model.AuthType
import cloud.dorvitia.library.model.BasicAuthData
import cloud.dorvitia.library.model.OldOtsConfig
import cloud.dorvitia.library.model.OtsConfig
import cloud.dorvitia.library.model.OtsTemplateValues
import cloud.dorvitia.library.model.RequestType
import cloud.dorvitia.library.model.TokenAuthData
import cloud.dorvitia.library.model.UserPasswordAuthData
import cloud.dorvitia.library.utils.ProxyHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class OtsManager(private val dataSyncManager: DataSyncManager, private val gson: Gson) : UserCredentialSource {

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Replaced as a whole by loadConfigs and empty until then.
     */
    private var configs = hashMapOf<Long, OtsConfig>() // hash map by frame Id
    private var apis = hashMapOf<Long, OtsApi>() // hash map by frame Id
    /**
     * Gives the map only while the v2 config file exists on disk, otherwise null; before the first
     * load the map is still empty.
     */
    val loadedConfigs: HashMap<Long, OtsConfig>?
        get() {
            return try {
                if (configFile.exists()) {
                    configs
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }
    /**
     * Time in milliseconds of the last stored result per frame; getMetricData measures expiry from
     * it.
     */
    private val lastUpdateTimes = ConcurrentHashMap<Long, Long>()
    /**
     * Set per frame at load time. A value of 0 marks the template unusable, and the value is also
     * the record size at which parseMetricElement starts a new record.
     */
    private val notNullFieldsCount = hashMapOf<Long, Int>()

    /**
     * Parse-state counter of template keys met since the current record began; reset to 0 for each
     * response and whenever a record is complete.
     */
    private val matchedKeyCounts = ConcurrentHashMap<Long, Int>()
    private val metricDataByFrame: ConcurrentHashMap<Long, OtsMetricData> = ConcurrentHashMap()
    /**
     * At most one live polling subscription per frame; fetchMacs disposes the previous one before
     * storing a new one.
     */
    private val subscriptions: HashMap<Long, Disposable> = hashMapOf()
    /**
     * The v2 config sits in the parent directory of the player folder, next to the two other
     * config files loadConfigs reads.
     */
    private val configFile = File(File(LibraryFactory.csPlayerFolder).parentFile, "otsServiceConfigV2.json")

    @Synchronized
    private fun loadConfigs(frameIds: List<Long>) {
        // Loads only once in practice: a non-empty map returns early, while an empty one (for
        // example from an empty frame list) makes the next call try again.
        if (configs.isNotEmpty()) return
        val oldConfigFile = File(File(LibraryFactory.csPlayerFolder).parentFile, "otsConfig.json")
        val defaultConfigFile = File(File(LibraryFactory.csPlayerFolder).parentFile, "otsServiceConfig.json")
        // Fallback order: otsConfig.json in the OldOtsConfig shape, converted with auth type NONE;
        // then otsServiceConfig.json as is; then built-in values. Whichever of those two files is
        // read is deleted, even when the v2 file exists and the fallback is not used.
        val defaultConfig = when {
            oldConfigFile.exists() -> {
                val oldConfig = FileReader(oldConfigFile).use {
                    gson.fromJson(it, OldOtsConfig::class.java)
                }
                oldConfigFile.delete()
                OtsConfig(
                        period = oldConfig.period.toLong(),
                        url = oldConfig.url,
                        template = OtsTemplateValues(
                                classKey = oldConfig.template.classKey,
                                countKey = oldConfig.template.countKey,
                                signalKey = oldConfig.template.signalKey,
                                addressKey = oldConfig.template.addressKey
                        ),
                        authConfig = AuthConfig(
                                type = AuthType.NONE,
                                headerAuthData = TokenAuthData("tokenKey", "tokenString"),
                                basicAuthData = BasicAuthData("admin", "password"),
                                userPasswordAuthData = UserPasswordAuthData(
                                        "http://localhost",
                                        hashMapOf("user" to "admin", "password" to "123qwe"),
                                        "access_token",
                                        "Authorization",
                                        true,
                                        RequestType.TEXT_JSON
                                )
                        )
                )
            }
            defaultConfigFile.exists() -> {
                val oldConfig = FileReader(defaultConfigFile).use {
                    gson.fromJson(it, OtsConfig::class.java)
                }
                defaultConfigFile.delete()
                oldConfig
            }
            else -> {
                OtsConfig(
                        period = 60000L,
                        url = "YOUR_URL",
                        template = OtsTemplateValues(
                                classKey = "class",
                                countKey = "count",
                                signalKey = "signal",
                                addressKey = "address"
                        ),
                        authConfig = AuthConfig(
                                type = AuthType.NONE,
                                headerAuthData = TokenAuthData("tokenKey", "tokenString"),
                                basicAuthData = BasicAuthData("admin", "password"),
                                userPasswordAuthData = UserPasswordAuthData(
                                        "http://localhost",
                                        hashMapOf("user" to "admin", "password" to "123qwe"),
                                        "access_token",
                                        "Authorization",
                                        true,
                                        RequestType.TEXT_JSON
                                )
                        )
                )
            }
        }
        // An existing v2 file wins. If it cannot be parsed, the fallback is applied to every frame
        // id in memory only, and the file on disk is left as it is.
        if (configFile.exists()) {
            configs = try {
                FileReader(configFile).use {
                    // Gson reads leniently here by default, which lets it skip the // hint lines
                    // written when the file was created.
                    gson.fromJson(it, ConfigMapTypeToken().type)
                }
            } catch (e: JsonSyntaxException) {
                logger.error("Unable parse ots config", e)
                defaultConfig.toMap(frameIds)
            } catch (e: JsonIOException) {
                logger.error("Unable parse ots config", e)
                defaultConfig.toMap(frameIds)
            }
        } else {
            // First run: the fallback is copied to every frame id and written out after the hint
            // lines, so the file becomes the per-frame config to edit.
            configs = defaultConfig.toMap(frameIds)
            // serializeNulls keeps unset fields visible as keys to fill in; HTML escaping is off
            // so characters such as = in URLs stay readable.
            val prettyGson = GsonBuilder()
                    .serializeNulls()
                    .setPrettyPrinting()
                    .disableHtmlEscaping()
                    .create()
            FileWriter(configFile).use {
                it.append("// in template set your api analog keys. Required `signalKey` and `addressKey`").appendln()
                it.append("// auth types ${AuthType.values().joinToString(", ") { it.name }}").appendln()
                it.append("// for ${AuthType.BASIC} required `basicAuthData`").appendln()
                it.append("// for ${AuthType.HEADER_TOKEN} required `headerAuthData`").appendln()
                it.append("// for ${AuthType.USER_PASSWORD} required `userPasswordAuthData`.Support request types ${RequestType.values().joinToString(", ") { it.name }}").appendln()
                it.append("// period time in milliseconds. Data lifetime").appendln()
                prettyGson.toJson(configs, it)
            }
        }
        logger.debug("Current ots config  $configs ")
        // A frame gets an API only if its URL parses, its auth config is valid and its template
        // has at least one key set. Other frames get no entry in apis, and fetchMacs stops early
        // for them.
        configs.entries.forEach {
            val config = it.value
            val frameId = it.key
            notNullFieldsCount[frameId] = config.template.notNullFieldsCount()
            if (HttpUrl.parse(config.url) == null || !config.authConfigIsValid(logger, frameId) || notNullFieldsCount[frameId] == 0) {
                logger.warn("Ots service config is not valid for frame $frameId")
            } else {
                // Each valid frame gets its own client, so its auth hooks are bound to that frame
                // id.
                val httpClient = createHttpClient(config.authConfig, frameId)
                val retrofit = Retrofit.Builder()
                        .client(httpClient)
                        .baseUrl("https:/www.google.com/")
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                        .build()
                apis[frameId] = retrofit.create(OtsApi::class.java)
            }
        }
    }

    /**
     * Stores data supplied from outside; the new timestamp restarts the lifetime that
     * getMetricData checks.
     */
    fun saveMetricData(otsMetricData: OtsMetricData, frameId: Long) {
        lastUpdateTimes[frameId] = System.currentTimeMillis()
        metricDataByFrame[frameId] = otsMetricData
    }

    /**
     * Auth hooks by type: HEADER_TOKEN adds a header to every request. BASIC sends credentials
     * only in answer to a 401 challenge. USER_PASSWORD attaches the stored token up front and
     * refreshes it on 401. A null config or any other type adds nothing.
     */
    private fun createHttpClient(authConfig: AuthConfig?, frameId: Long): OkHttpClient {
        val builder = OkHttpClient().newBuilder()
        val proxy = ProxyHelper.createProxy()
        val proxyAuthenticator = ProxyHelper.createProxyAuthenticator()
        authConfig?.let {
            if (it.type == AuthType.HEADER_TOKEN) {
                if (it.headerAuthData != null) {
                    builder.addInterceptor(HeaderAuthInterceptor(authConfig))
                }
            } else if (it.type == AuthType.BASIC) {
                val basicAuth = authConfig.basicAuthData
                if (basicAuth != null) {
                    builder.authenticator(object : Authenticator {
                        override fun authenticate(route: Route?, response: Response): Request? {
                            val user = basicAuth.user
                            val pass = basicAuth.password
                            logger.debug("Basic auth user $user for frame $frameId")
                            val credential = Credentials.basic(user, pass)
                            return response.request().newBuilder()
                                    .header("Authorization", credential)
                                    .build()
                        }
                    })
                }
            } else if (it.type == AuthType.USER_PASSWORD) {
                if (it.userPasswordAuthData != null) {
                    builder.authenticator(TokenRefreshAuthenticator(this, logger, frameId))
                    builder.addInterceptor(TokenAuthInterceptor(this, logger, frameId))
                }
            }
        }
        // Proxy settings from ProxyHelper apply to every frame alike, whatever the auth type.
        if (proxy != null) {
            builder.proxy(proxy)
        }
        if (proxyAuthenticator != null) {
            builder.proxyAuthenticator(proxyAuthenticator)
        }
        // This intermediate client is discarded, but the timeouts stay on the builder, so the
        // client returned below has them.
        builder
                .connectTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .build()
        return builder.build()
    }

    /**
     * Reads the per-frame token kept by DataSyncManager, which is where findToken saves a new
     * token after a successful login.
     */
    override fun getStoredToken(frameId: Long): String = dataSyncManager.getUserAuthToken(frameId)

    /**
     * Throws if the frame has no config or no user/password data. The callers in this class reach
     * it only for frames whose userPasswordAuthData was non-null.
     */
    override fun getAuthData(frameId: Long): UserPasswordAuthData =
            configs[frameId]?.authConfig?.userPasswordAuthData!!

    /**
     * Logs in with the configured url and body, picks the token out of the JSON reply and saves
     * it. Returns null when the frame is not USER_PASSWORD, has no API, the call fails or no token
     * key is found. Any thrown error is logged, not propagated.
     */
    override fun findToken(frameId: Long): String? {
        val config = configs[frameId] ?: return null
        val authConfig = config.authConfig
        val authData = authConfig?.userPasswordAuthData
        val api = apis[frameId]
        if (api != null && authConfig != null && authConfig.type == AuthType.USER_PASSWORD && authData != null) {
            try {
                // requestType decides whether the same credential map is sent as a JSON body or
                // form-encoded.
                val response = if (getAuthData(frameId).requestType == RequestType.TEXT_JSON) {
                    api.getToken(authData.url, authData.body).execute()
                } else {
                    api.getTokenUrlEncoded(authData.url, authData.body).execute()
                }
                logger.debug("Get Token response code = ${response.code()} for frame $frameId")
                if (response.isSuccessful) {
                    val tokenKey = getAuthData(frameId).tokenKey
                    logger.debug("Get Token response received for frame $frameId")
                    // The whole reply tree is searched, so the token may be nested at any depth.
                    val token = findTokenValue(response.body()!!, tokenKey, null, mutableListOf())
                    logger.debug("New token for frame $frameId")
                    if (token != null) {
                        // The saved token is what getStoredToken returns to the interceptor on later
                        // requests.
                        dataSyncManager.saveUserAuthToken(frameId, token)
                    }
                    return token
                } else {
                    logger.warn("Get Token error body = ${response.errorBody()?.string()} for frame $frameId")
                }
            } catch (t: Throwable) {
                logger.error("Unable get token for frame $frameId", t)
            }
        }
        return null
    }

    // collects the primitive values stored under tokenKey anywhere in the tree, returns the first one
    private fun findTokenValue(element: JsonElement, tokenKey: String?, key: String?, list: MutableList<String>): String? {
        // Array elements inherit the key of the field holding the array, so
        // {"data":{"tokens":["a","b"]}} with tokenKey tokens yields "a". JsonNull values match no
        // branch and are ignored. The whole tree is visited, and the shared list gives the first
        // match in document order.
        when {
            element.isJsonObject -> {
                val objectField = element.asJsonObject
                objectField.entrySet().forEach {
                    val el = objectField.get(it.key)
                    findTokenValue(el, tokenKey, it.key, list)
                }
            }
            element.isJsonArray -> {
                element.asJsonArray.forEach { innerEl ->
                    findTokenValue(innerEl, tokenKey, key, list)
                }
            }
            element.isJsonPrimitive -> {
                val primitiveField = element.asJsonPrimitive
                // Numbers and booleans are matched in their string form.
                val value = primitiveField.asString
                if (key == tokenKey) {
                    list.add(value)
                }
            }
        }
        return list.firstOrNull()
    }

    /**
     * loadConfigs runs first, so the first fetch for any frame loads configs for all frames
     * DataSyncManager reports.
     */
    fun fetchMacs(frameId: Long) {
        loadConfigs(dataSyncManager.getFrameIds())
        val api = apis[frameId]
        val config = configs[frameId]
        if (config == null) {
            logger.warn("Ots config for frame $frameId not found")
            return
        }
        if (notNullFieldsCount[frameId] == 0) {
            logger.warn("Invalid template in config json for frame $frameId")
            return
        }
        if (!config.authConfigIsValid(logger, frameId)) {
            return
        }
        if (api == null) {
            logger.warn("Api is null")
            return
        }
        logger.debug("Current period value ${config.period} for frame $frameId")
        // Disposing first keeps one live request chain per frame when fetchMacs is called again.
        subscriptions[frameId]?.dispose()
        // Any error in the chain, such as a non-numeric count value thrown in flatMap, goes to the
        // error handler below and ends this subscription; the next fetchMacs call starts a new
        // one.
        subscriptions[frameId] = api.macsList(config.url)
                .filter {
                    logger.debug("Macs list result code = ${it.code()} for frame $frameId")
                    if (!it.isSuccessful) {
                        logger.error("get mac list response error message ${it.errorBody()?.string()} for frame $frameId")
                    }
                    it.code() == 200
                }
                .flatMap {
                    // Each response builds a new result with count 0 and a reset counter, so no
                    // state from an earlier or aborted parse carries over.
                    val metricData = OtsMetricData(config.period, 0, mutableListOf(), null)
                    matchedKeyCounts[frameId] = 0
                    parseMetricElement(frameId, it.body()!!, metricData)
                    // If the reply has no count key or a count of 0, the count falls back to the
                    // number of parsed records; for example, 3 records give a count of 3.
                    if (metricData.count == 0) {
                        metricData.count = metricData.macAddresses.size
                    }
                    Observable.just(metricData)
                }
                .subscribe(
                        { item ->
                            logger.trace("new ots data for frame $frameId $item ")
                            // Every record gets the same receive time, and the frame timestamp
                            // starts the lifetime that getMetricData enforces.
                            val currentTime = System.currentTimeMillis()
                            lastUpdateTimes[frameId] = currentTime
                            item.macAddresses.forEach { it.time = currentTime }
                            metricDataByFrame[frameId] = item
                        },
                        { error -> logger.error("Unable get ots metric data for frame $frameId", error) })
    }

    /**
     * Data is returned only within its lifetime. With a last update at 1_000_000 and period
     * 60_000, it is returned while now is below 1_060_000, then null. Data and timestamp are
     * always stored together here, so with no timestamp the result is null.
     */
    fun getMetricData(frameId: Long): OtsMetricData? {
        val lastUpdateTimestamp = lastUpdateTimes[frameId] ?: 0
        val data = metricDataByFrame[frameId]
        return if (lastUpdateTimestamp != 0L) {
            if (data?.period != null && lastUpdateTimestamp + (data.period) - System.currentTimeMillis() > 0L) {
                data
            } else {
                null
            }
        } else {
            data
        }
    }

    /**
     * Flattens the reply into records using the template keys. Each template key met in an object
     * raises the counter before its value is visited. The first key of a record creates a
     * MacAddress and later ones fill in the last one. Once the counter reaches notNullFieldsCount
     * it resets, so the next key starts a new record.
     */
    private fun parseMetricElement(frameId: Long, e: JsonElement, data: OtsMetricData, key: String? = null) {
        val config = configs[frameId]!!
        when {
            e.isJsonObject -> {
                val objectField = e.asJsonObject
                objectField.entrySet().forEach { item ->
                    when (item.key) {
                        config.template.addressKey, config.template.classKey, config.template.signalKey -> {
                            matchedKeyCounts[frameId] = (matchedKeyCounts[frameId] ?: 0) + 1
                        }
                    }
                    val element = objectField.get(item.key)
                    parseMetricElement(frameId, element, data, item.key)
                }
            }
            // Array elements are parsed without the key of the field holding the array.
            e.isJsonArray -> e.asJsonArray.forEach { parseMetricElement(frameId, it, data) }
            e.isJsonPrimitive -> {
                val primitiveField = e.asJsonPrimitive
                val value = primitiveField.asString
                // The count key is read wherever it occurs. A value that is not an integer throws,
                // which ends the current fetch through the error handler.
                if (key == config.template.countKey) {
                    data.count = value.toInt()
                }
                // With notNullFieldsCount 2 and {"address":"aa","signal":"-40"}: address raises
                // the counter to 1 and starts a record with address aa. Signal raises it to 2 and
                // sets that record's signal to -40. Since 2 reaches the limit, the counter resets
                // to 0 and the next object starts a new record.
                if (matchedKeyCounts[frameId] == 1) {
                    val mac = when (key) {
                        config.template.signalKey -> MacAddress(signal = value, address = "")
                        config.template.addressKey -> MacAddress(signal = null, address = value)
                        config.template.classKey -> MacAddress(classType = value, signal = null, address = "")
                        else -> null
                    }
                    if (mac != null) {
                        data.macAddresses.add(mac)
                    }
                } else if (matchedKeyCounts[frameId]!! > 1) {
                    when (key) {
                        config.template.signalKey -> data.macAddresses.last().signal = value
                        config.template.addressKey -> data.macAddresses.last().address = value
                        config.template.classKey -> data.macAddresses.last().classType = value
                    }
                }
                if (matchedKeyCounts[frameId]!! >= notNullFieldsCount[frameId]!!) {
                    matchedKeyCounts[frameId] = 0
                }
            }
        }
    }

    /**
     * Reads the stored token on each request, so a token saved by findToken is sent from the next
     * request on. It goes under the configured header key, prefixed with Bearer when isBearer is
     * set.
     */
    private class TokenAuthInterceptor(private val tokenProvider: UserCredentialSource, private val logger: Logger, private val frameId: Long) : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val token = tokenProvider.getStoredToken(frameId)
            val headerValue = if (tokenProvider.getAuthData(frameId).isBearer) "Bearer $token" else token
            logger.debug("Interceptor token for frame $frameId")
            return chain.proceed(chain.request().newBuilder()
                    .header(tokenProvider.getAuthData(frameId).headerKey, headerValue)
                    .build())
        }
    }

    /**
     * Only 401 responses trigger a refresh. The lock is per instance, so it is per frame client.
     * The login request runs on the same client while the lock is held, so its own 401 gets no
     * refresh.
     */
    private class TokenRefreshAuthenticator(private val tokenProvider: UserCredentialSource, private val logger: Logger, private val frameId: Long) : Authenticator {
        override fun authenticate(route: Route?, response: Response): Request? {
            logger.debug("Detected authentication error ${response.code()} on ${response.request()?.url()} for frame $frameId")
            // Read before locking, so it can be compared with the token seen once the lock is
            // held.
            val token = tokenProvider.getStoredToken(frameId)
            // synchronized is reentrant, so without this check the login's own 401 would call
            // findToken again recursively.
            if (Thread.holdsLock(this)) return null
            synchronized(this) {
                // already another thread finished the login request?
                val changedToken = tokenProvider.getStoredToken(frameId)
                if (response.code() != 401) {
                    return null
                } else if (changedToken == token) {
                    return tokenProvider.findToken(frameId)?.let { buildRetryRequest(response, it) }
                }
                return buildRetryRequest(response, changedToken)
            }
        }

        /**
         * Removing before adding leaves exactly one header of that name, replacing the rejected
         * token.
         */
        private fun buildRetryRequest(response: Response, token: String): Request {
            val headerKey = tokenProvider.getAuthData(frameId).headerKey
            val accessToken = if (tokenProvider.getAuthData(frameId).isBearer) "Bearer $token" else token
            val request = response.request().newBuilder()
                    .removeHeader(headerKey)
                    .addHeader(headerKey, accessToken)
                    .build()
            return request
        }
    }
}
