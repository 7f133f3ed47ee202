package flipboard.gui.section

import flipboard.service.AdManager
import sb.e_2

/**
 * On error, tracks the ad's unsafe-position metric when it has one.
 */
internal class UnsafePositionErrorHandler(private val adHolder: AdManager.AdHolder) : e_2<Throwable> {
    override fun accept(error: Throwable) {
        adHolder.ad.metricValues?.ad_unsafe_position?.let {
            AdManager.trackMetric(it, adHolder.ad, false, false)
        }
    }
}
