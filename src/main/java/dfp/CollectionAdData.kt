package dfp

import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import templates.image
import templates.text

/** The promoted collection custom format: which collection to load and how to present it. */
class CollectionAdData(private val ad: NativeCustomFormatAd) {
    fun remoteId() = ad.text("RemoteID")
    fun lineItemId() = ad.text("LineItemID")
    fun filter() = ad.text("Filter")
    fun lang() = ad.text("Lang")
    fun advertiserName() = ad.text("AdvertiserName")
    fun presentedBy() = ad.text("Presentedby")
    fun authorUsername() = ad.text("AuthorUsername")
    fun brandSafety() = ad.text("BrandSafety")?.toBoolean() == true
    /** The collection's header picture. */
    fun image() = ad.image("Image")
    /** The ad unit of the companion ad shown with the collection. */
    fun url() = ad.text("URL")
}
