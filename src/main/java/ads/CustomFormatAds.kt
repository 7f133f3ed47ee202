package ads

import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/**
 * Helpers for custom-format native ads.
 */
object CustomFormatAds {

    /** The ad's media (video or image), or null when it has none. */
    @JvmStatic
    fun getMediaContent(ad: NativeCustomFormatAd): MediaContent? = ad.mediaContent
}
