package dfp

import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import templates.text

/** The promoted content custom format: which post to load and who presents it. */
class PostAdData(private val ad: NativeCustomFormatAd) {
    fun remoteId() = ad.text("RemoteID")
    fun lineItemId() = ad.text("LineItemID")
    fun itemId() = ad.text("ItemID")
    fun contentUrl() = ad.text("ContentURL")
    fun filter() = ad.text("Filter")
    fun lang() = ad.text("Lang")
    fun advertiserName() = ad.text("AdvertiserName")
    fun authorUsername() = ad.text("AuthorUsername")
    fun brandSafety() = ad.text("BrandSafety")?.toBoolean() == true
    fun creativeId() = ad.text("CreativeID")
    /** The ad unit of the companion ad shown with the post. */
    fun url() = ad.text("URL")
}
