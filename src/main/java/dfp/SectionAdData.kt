package dfp

import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import templates.image
import templates.text

/** The promoted storyboard custom format: which section to load and its sponsor. */
class SectionAdData(private val ad: NativeCustomFormatAd) {
    fun remoteId() = ad.text("RemoteID")
    fun lineItemId() = ad.text("LineItemID")
    fun sponsoredBy() = ad.text("SponsoredBy")
    fun sponsorUrl() = ad.text("SponsorURL")
    fun darkLogo() = ad.image("DarkLogo")
    fun lightLogo() = ad.image("LightLogo")
    fun sponsoredByBrand() = ad.text("SponsoredByBrand")?.toBoolean() == true
    fun sponsoredUrlClickout() = ad.text("SponsoredURLClickout")?.toBoolean() == true
    /** The ad unit of the companion ad shown with the section. */
    fun url() = ad.text("URL")
}
