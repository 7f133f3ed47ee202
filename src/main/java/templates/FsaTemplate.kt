package templates

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/** The full-screen (1x1) custom format: the page's script and its brand safety. */
class FsaTemplate(private val ad: NativeCustomFormatAd) {
    fun script() = ad.text("Script")
    fun brandSafety() = ad.text("BrandSafety")?.toBoolean() == true
}
