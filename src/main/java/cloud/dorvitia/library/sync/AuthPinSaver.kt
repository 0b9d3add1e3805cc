/*
 * An RxJava flatMap step that stores the returned pin in authPin.txt when the response is HTTP
 * 200. It then re-emits the same response unchanged, whatever its code, so the chain continues
 * either way.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.api.server.v1_2.data.AuthPinResponse
import cloud.dorvitia.library.LibraryFactory
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import retrofit2.Response
import java.io.File
import java.io.FileWriter

internal class AuthPinSaver(private val storageFile: File) :
    Function<Response<AuthPinResponse>, ObservableSource<Response<AuthPinResponse>>> {
    override fun apply(response: Response<AuthPinResponse>): ObservableSource<Response<AuthPinResponse>> {
        if (response.code() == 200) {
            // The file goes into storageFile's parent directory, not into storageFile itself. It
            // is overwritten on each 200, and body() is asserted non-null here.
            FileWriter(File(storageFile.parent, "authPin.txt")).use { f -> f.write(response.body()!!.pin) }
        }
        return Observable.just(response)
    }
}
