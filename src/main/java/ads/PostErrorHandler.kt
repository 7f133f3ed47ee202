/*
 * Forwards a Throwable to the emitter's onError; a null argument fails the non-null assertion.
 */
package ads

import flipboard.service.AdMetricsReporter.AdSlotHolder

internal class PostErrorHandler(private val emitter: Mb.e_2<AdSlotHolder>) : sb.e_2<Throwable?> {
    override fun accept(throwable: Throwable?) {
        emitter.onError(throwable!!)
    }
}
