package templates

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/** The assets of the header-bidding (video) custom format; its main picture is read by the loader. */
class CustomTemplate(private val ad: NativeCustomFormatAd) {
    fun title() = ad.text("headline")
    fun excerpt() = ad.text("body")
    fun author() = ad.text("advertiser")
    fun callToAction() = ad.text("call_to_action")
    fun sourceUrl() = ad.text("click_url")
    fun brandSafety() = ad.text("brand_safety")?.toBoolean() == true
    /** The advertiser's logo. */
    fun image() = ad.image("logo")
}
