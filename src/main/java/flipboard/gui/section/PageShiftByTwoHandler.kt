package flipboard.gui.section

import flipboard.service.AdMetricsReporter
import sb.e_2

internal class PageShiftByTwoHandler(
    private val adHolder: AdMetricsReporter.AdSlotHolder
) : e_2<Throwable> {
    override fun accept(it: Throwable) {
        // On a failed check, moves the ad two pages later.
        adHolder.ad.page = adHolder.ad.page + 2
    }
}
