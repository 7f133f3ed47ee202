package ads

import flipboard.service.AdMetricsReporter.AdSlotHolder

class CollectionErrorHandler(private val emitter: Mb.e_2<AdSlotHolder>) : sb.e_2<Throwable> {
    /**
     * Passes the throwable to emitter.onError as is, with no logging.
     */
    override fun accept(throwable: Throwable) {
        emitter.onError(throwable)
    }

}
