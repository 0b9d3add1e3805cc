/*
 * Calls endpoints whose full URL is given by the caller through @Url. The list call returns an
 * Observable, while both token calls return a Call to be executed explicitly.
 */
package cloud.dorvitia.library.api

import com.google.gson.JsonElement

import io.reactivex.Observable

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface OtsApi {


    @GET
    fun macsList(@Url url: String): Observable<Response<JsonElement>>

    @POST
    fun getToken(
        @Url url: String,
        @Body body: HashMap<String, Any>
    ): Call<JsonElement>

    /**
     * Sends the map entries as form fields instead of a converter-serialized JSON body.
     */
    @POST
    @FormUrlEncoded
    fun getTokenUrlEncoded(
        @Url url: String,
        @FieldMap map: HashMap<String, Any>
    ): Call<JsonElement>
}
