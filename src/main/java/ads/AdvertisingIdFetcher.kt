package ads

import io.reactivex.rxjava3.functions.Function
import rxutil.Optional
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.service.FlipboardManager

/**
 * Wraps "1" or "0" for the limit-ad-tracking flag, or null when no advertising id is available or the lookup fails.
 */
object AdvertisingIdFetcher : Function<Int, Optional<String?>> {
    /**
     * getAdvertisingIdInfo blocks and throws on the main thread. t is ignored, and any exception
     * yields the null wrapper.
     */
    override fun apply(t: Int): Optional<String?> = try {
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
        Optional(if (adInfo.id == null) null else if (adInfo.isLimitAdTrackingEnabled) "1" else "0")
    } catch (e: Exception) {
        Optional(null)
    }
}
