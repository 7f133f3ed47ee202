/*
 * Responds to section page ad events. A load opens the sponsored item's click-through and fires
 * its click trackers. A view may start a verification session on the ad view. Dismissal releases
 * that session, and failure pauses it and reports an impression with it and the last viewed ad
 * view.
 */
package feed.packages

import android.view.View
import app.ads.VerifiedNativeAd
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.AdMetricsReporter

class AdTracker(
        private val activity: FlipboardActivity,
        private val adManager: AdMetricsReporter
) : SectionPageView.AdEventListener {

    private var verificationSession: VerifiedNativeAd? = null
    private var adView: View? = null

    override fun onAdLoaded(ad: Ad) {
        val adItem = ad.item!!
        // Uses the item this ad item refers to when there is one, otherwise the ad item itself.
        val sponsoredItem = adItem.refersTo ?: adItem
        AdMetricsReporter.openClickThrough(activity, null, sponsoredItem.flintAd, sponsoredItem.sourceURL)
        AdMetricsReporter.trackClicks(sponsoredItem.clickTrackingUrls, sponsoredItem.flintAd)
    }

    override fun onAdViewed(ad: Ad, adView: View) {
        this.adView = adView
        verificationSession = ad.vendor_verification_scripts?.let { vendor_verification_scripts ->
            if (ad.item!!.dfpUnifiedNativeAd == null && ad.sub_type != "facebook" && !ad.impressionLogged) {
                VerifiedNativeAd.create(adView, activity, vendor_verification_scripts)
            } else null
        }
    }

    override fun onAdDismissed(ad: Ad) {
        verificationSession?.release()
        verificationSession = null
    }


    override fun onAdFailed(ad: Ad) {
        verificationSession?.pause()

        adManager.trackImpression(
                ad,
                ad.impression_tracking_urls,
                AdMetricsReporter.MetricType.IMPRESSION,
                verificationSession,
                adView)
    }
}
