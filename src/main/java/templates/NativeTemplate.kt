package templates

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/** The assets of the native custom format: an article-like ad with its picture and the advertiser's logo. */
class NativeTemplate(private val ad: NativeCustomFormatAd) {
    fun title() = ad.text("headline")
    fun excerpt() = ad.text("body")
    fun author() = ad.text("advertiser")
    fun callToAction() = ad.text("call_to_action")
    fun sourceUrl() = ad.text("click_url")
    fun brandSafety() = ad.text("brand_safety")?.toBoolean() == true
    fun image() = ad.image("image")
    fun authorImage() = ad.image("logo")
}
