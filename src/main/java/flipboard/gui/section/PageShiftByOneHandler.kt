/*
 * When handed a Throwable, moves the held ad's page one index later and ignores the error itself.
 */
package flipboard.gui.section

import flipboard.service.AdMetricsReporter
import io.reactivex.rxjava3.functions.Consumer

internal class PageShiftByOneHandler(
    private val adHolder: AdMetricsReporter.AdSlotHolder
) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        adHolder.ad.page = adHolder.ad.page + 1
    }
}
