/*
 * Controls a standalone video ad. A verification delegate, built with the video flag on, backs
 * both the inherited AdApi and a StandaloneAd handle that takes playback, state and volume calls.
 * load() starts the AdApi once with standalone options, and the playback methods forward to the
 * handle while it exists. After release() drops the handle, those methods do nothing and return
 * null. Each method catches exceptions, passes them to AdsSdk.errorHandler and returns null.
 */
package app.ads

import android.content.Context
import android.view.View
import flipboard.ads.AdsSdk
import flipboard.model.VendorVerification
import java.net.MalformedURLException
import media.AdOptions
import media.AdState
import media.AdType
import media.StandaloneAd

/**
 * Class manages standalone ad delegate
 */
class StandaloneNativeAd @Throws(MalformedURLException::class) private constructor(
        nativeAdView: View,
        adContext: Context,
        scripts: List<VendorVerification>)
    : VerifiedNativeAd(nativeAdView, adContext, scripts, true) {

    /**
     * Created from the delegate after the superclass has set it. release() clears it, and every
     * forwarding call null-checks it.
     */
    private var standaloneAd: StandaloneAd? = StandaloneAd.create(adDelegate)

    fun play() = try {
        standaloneAd?.play()
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

    fun resume() = try {
        standaloneAd?.resume()
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

    /**
     * Only the first successful call starts the AdApi, passing autoPlay into AdOptions. Later
     * calls, and calls after show() has initialized, return Unit. If start throws, the flag stays
     * false, so a retry runs it again.
     */
    fun load(autoPlay: Boolean) = try {
        if (!initialized) {
            val options = AdOptions.create(autoPlay, AdType.STANDALONE)
            adApi.start(options)
            initialized = true
        } else Unit
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

    fun mute() = try {
        standaloneAd?.mute()
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

    fun unmute() = try {
        standaloneAd?.unmute()
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

    fun collapse() = try {
        standaloneAd?.setState(AdState.COLLAPSED)
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

    fun expand() = try {
        standaloneAd?.setState(AdState.EXPANDED)
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

    fun skip() = try {
        standaloneAd?.skip()
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

    fun updateProgress(duration: Float, volume: Float) = try {
        standaloneAd?.updateProgress(duration, volume)
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

    /** The ad's video began: its impression is told to the measurement session. */
    fun impression() = try {
        standaloneAd?.impression()
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

    fun close() = try {
        standaloneAd?.close()
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

    override fun release() = try {
        // Cleared before the delegate is released, so later playback calls become no-ops even if
        // that release fails.
        standaloneAd = null
        super.release()
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

    companion object StandaloneNativeAdFactory {

        /**
         * Returns null when AdsSdk is not ready and also when construction throws, such as with
         * the declared MalformedURLException.
         */
        fun create(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>)
                : StandaloneNativeAd? = try {
            if (AdsSdk.isReady()) {
                StandaloneNativeAd(nativeAdView, adContext, scripts)
            } else {
                null
            }
        } catch (e: Exception) {
            AdsSdk.errorHandler(e, null)
            null
        }
    }


}
