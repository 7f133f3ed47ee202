/*
 * Wraps a measurement AdDelegate supplied by each subclass and builds an AdApi from it on first
 * use. Every public call catches any Exception, passes it to AdsSdk.errorHandler and returns null.
 */
package app.ads

import flipboard.ads.AdsSdk
import measurement.AdApi
import measurement.AdDelegate

/**
 * Class wraps ad delegate
 */
sealed class BaseAdController {
    /**
     * Lazy, so the abstract adDelegate, which a subclass initializer sets, is read only after
     * construction. pause() and release() use the delegate directly and do not build the AdApi.
     */
    private val lazyAdApi: Lazy<AdApi> = lazy { AdApi.create(adDelegate) }
    /**
     * Set only after a setup call succeeds. show() and StandaloneNativeAd.load() both check it, so
     * whichever succeeds first makes the other skip its setup step.
     */
    protected var initialized: Boolean = false

    protected val adApi: AdApi
        get() = lazyAdApi.value

    protected abstract val adDelegate: AdDelegate

    fun show() = try {
        if (!initialized) {
            adApi.initialize()
            initialized = true
        }
        adApi.show()
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

    fun pause() = try {
        adDelegate.pause()
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

    open fun release() = try {
        adDelegate.release()
    } catch (e: Exception) {
        AdsSdk.errorHandler(e, null)
        null
    }

}
