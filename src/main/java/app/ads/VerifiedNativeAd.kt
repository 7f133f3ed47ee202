/*
 * Wraps a native ad view in a verification delegate that AdsSdk builds from the given vendor
 * scripts. The isVideo flag goes straight to that delegate, and StandaloneNativeAd reuses this
 * class with it set to true.
 */
package app.ads

import android.content.Context
import android.view.View
import flipboard.ads.AdsSdk
import flipboard.model.VendorVerification
import java.net.MalformedURLException
import measurement.AdDelegate

open class VerifiedNativeAd @Throws(MalformedURLException::class) constructor(
        nativeAdView: View,
        adContext: Context,
        scripts: List<VendorVerification>,
        isVideo: Boolean)
    : BaseAdController() {

    override val adDelegate: AdDelegate = AdsSdk.createVerificationDelegate(nativeAdView, adContext,
            scripts, isVideo)

    companion object VerifiedNativeAdFactory {

        // isVideo defaults to false. Returns null when AdsSdk is not ready or when construction
        // throws.
        fun create(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>,
                isVideo: Boolean = false): VerifiedNativeAd? = try {
            if (AdsSdk.isReady()) {
                VerifiedNativeAd(nativeAdView, adContext, scripts, isVideo)
            } else {
                null
            }
        } catch (e: Exception) {
            AdsSdk.errorHandler(e, null)
            null
        }

    }

}
