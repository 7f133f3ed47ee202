package feed.packages

import ads.ActivityNavigator
import android.content.Context
import android.view.View
import flipboard.model.Ad
import flipboard.service.AdMetricsReporter

/**
 * What a section feed does when its native ads report to it ([NativeAdItem2]): the holder reports
 * a shown ad as [onAdViewed], a tap on the ad's content as [onAdLoaded], and the beginning and end
 * of the ad's measurement session as [onAdFailed] and [onAdDismissed].
 */
class AdPlacer(
    private val context: Context,
    private val adManager: AdMetricsReporter,
) : SectionPageView.AdEventListener {

    /** A tap on the ad: its click tracking URLs are called and its page opens. */
    override fun onAdLoaded(ad: Ad) {
        AdMetricsReporter.trackClicks(ad.click_tracking_urls, ad)
        val url = ad.item?.let { it.refersTo?.sourceURL ?: it.sourceURL } ?: return
        ActivityNavigator.openAdDetail(context, url, ad, null)
    }

    /** The ad came on screen: its impression is reported once. */
    override fun onAdViewed(ad: Ad, adView: View) {
        adManager.trackImpression(ad, ad.impression_tracking_urls, AdMetricsReporter.MetricType.IMPRESSION)
    }

    /** The ad's measurement session ended. */
    override fun onAdDismissed(ad: Ad) {
        AdMetricsReporter.log.d("[${ad.sectionId}] ${ad.ad_type} ad session ended")
    }

    /** The ad's measurement session began. */
    override fun onAdFailed(ad: Ad) {
        AdMetricsReporter.log.d("[${ad.sectionId}] ${ad.ad_type} ad session began")
    }
}
