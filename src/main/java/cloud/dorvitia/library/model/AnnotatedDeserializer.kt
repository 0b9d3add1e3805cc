/*
 * Deserializes Gson objects with checks around the plain mapping. It first checks the raw JSON:
 * timeout must be a positive long, and onCompleteURL must be a non-empty string that java.net.URL
 * accepts. It then maps the JSON with a fresh Gson. Finally it throws if any field of the result
 * marked @JsonRequired is still null.
 */
package cloud.dorvitia.library.model

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import java.lang.reflect.Field
import java.lang.reflect.Type
import java.net.MalformedURLException
import java.net.URL

class AnnotatedDeserializer<T> : JsonDeserializer<T> {


    @Throws(JsonParseException::class)
    override fun deserialize(je: JsonElement, type: Type, jdc: JsonDeserializationContext): T {

        val jobject: JsonObject = je.asJsonObject

        // asLong throws NumberFormatException on text like "abc", which becomes a
        // JsonParseException. A value of 0 or below is then rejected.
        if (jobject.has("timeout")) {
            try {
                jobject["timeout"].asLong
            } catch (e: NumberFormatException) {
                throw JsonParseException("timeout field format exception")
            }
            if (jobject["timeout"].asLong <= 0) {
                throw JsonParseException("timeout field must be greater 0")
            }
        }

        if (jobject.has("onCompleteURL")) {
            try {
                val url = jobject["onCompleteURL"].asString
                if (url.isEmpty()) {
                    throw JsonParseException("url empty")
                }
                URL(url)
            } catch (e: MalformedURLException) {
                throw JsonParseException("Url format is not valid")
            }
            if (jobject.has("timeout") && jobject["timeout"].asLong <= 0) {
                throw JsonParseException("timeout field must be greater 0")
            }
        }


        // A new Gson has no adapter registered, so this call does not come back into this
        // deserializer.
        val returnObject: T = Gson().fromJson(je, type)


        // declaredFields covers only the runtime class's own fields and leaves out inherited ones.
        val declaredFields: Array<Field> = returnObject!!::class.java.declaredFields
        for (field: Field in declaredFields) {
            field.getAnnotation(JsonRequired::class.java) ?: continue
            try {
                field.isAccessible = true
                val value = field[returnObject]
                // Primitive fields read back as boxed values and are never null, so only
                // reference-typed required fields can fail here.
                if (value == null) {
                    throw JsonParseException("missing or unknown field: " + field.name)
                }
            } catch (e: IllegalArgumentException) {

            } catch (e: IllegalAccessException) {

            }
        }

        return returnObject
    }
}
