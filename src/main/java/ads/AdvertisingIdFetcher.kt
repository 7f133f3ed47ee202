package ads

import rxutil.Optional as AtsException
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.service.FlipboardManager

/**
 * Wraps "1" or "0" for the limit-ad-tracking flag, or null when no advertising id is available or the lookup fails.
 */
object AdvertisingIdFetcher : sb.f_2<Int, AtsException<String?>> {
    /**
     * getAdvertisingIdInfo blocks and throws on the main thread. t is ignored, and any exception
     * yields the null wrapper.
     */
    override fun apply(t: Int): AtsException<String?> = try {
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
        AtsException(if (adInfo.id == null) null else if (adInfo.isLimitAdTrackingEnabled) "1" else "0")
    } catch (e: Exception) {
        AtsException(null)
    }
}
