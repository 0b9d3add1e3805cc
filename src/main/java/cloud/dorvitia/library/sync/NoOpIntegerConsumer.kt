/*
 * Discards every Int it receives, for subscribers whose emitted values are not used.
 */
package cloud.dorvitia.library.sync

import io.reactivex.functions.Consumer

internal object NoOpIntegerConsumer : Consumer<Int> {
    override fun accept(t: Int) {}
}
