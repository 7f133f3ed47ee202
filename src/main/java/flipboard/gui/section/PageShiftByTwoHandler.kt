/*
 * When handed a Throwable, moves the held ad's page two indexes later and ignores the error
 * itself.
 */
package flipboard.gui.section

import flipboard.service.AdMetricsReporter
import io.reactivex.rxjava3.functions.Consumer

internal class PageShiftByTwoHandler(
    private val adHolder: AdMetricsReporter.AdSlotHolder
) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        adHolder.ad.page = adHolder.ad.page + 2
    }
}
