/*
 * A Consumer that ignores every emitted Int, for subscriptions whose values need no handling.
 */
package cloud.dorvitia.library.sync

import io.reactivex.functions.Consumer

internal object DownloadNoOpConsumer : Consumer<Int> {
    override fun accept(t: Int) {}
}
