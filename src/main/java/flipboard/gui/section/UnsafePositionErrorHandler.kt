/*
 * When handed an error, records the held ad's ad_unsafe_position metric through AdMetricsReporter
 * if the ad defines one. The error itself is not inspected.
 */
package flipboard.gui.section

import flipboard.service.AdMetricsReporter
import io.reactivex.rxjava3.functions.Consumer

internal class UnsafePositionErrorHandler(private val adHolder: AdMetricsReporter.AdSlotHolder) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        adHolder.ad.metric_values?.ad_unsafe_position?.let {
            AdMetricsReporter.trackMetric(it, adHolder.ad, false, false)
        }
    }
}
