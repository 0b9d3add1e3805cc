/*
 * Immutable bundle of URL, body map, keys, bearer flag and request type.
 */
package cloud.dorvitia.library.model

import java.util.HashMap

data class UserPasswordAuthData(val url: String, val body: HashMap<String, Any>, val tokenKey:String, val headerKey:String, val isBearer:Boolean, val requestType:RequestType)
