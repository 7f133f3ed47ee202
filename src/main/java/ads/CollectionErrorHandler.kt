/*
 * Forwards every Throwable it receives, unchanged, to the wrapped emitter's onError.
 */
package ads

import flipboard.service.AdMetricsReporter.AdSlotHolder
import io.reactivex.rxjava3.functions.Consumer

class CollectionErrorHandler(private val emitter: Mb.e_2<AdSlotHolder>) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        emitter.onError(throwable)
    }

}
