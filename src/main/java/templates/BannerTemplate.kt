package templates

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/** The format that tells the app its own ad server's ad won the slot. */
class BannerTemplate(private val ad: NativeCustomFormatAd) {
    /** Whether the ad is to stay hidden ("true" in its Hidden asset). */
    fun isHidden() = ad.text("Hidden")?.toBoolean() == true
}
