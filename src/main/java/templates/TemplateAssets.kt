package templates

import ads.DfpAdLoader
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/** The text asset [name] of a custom-format ad; "_" and blank count as missing. */
internal fun NativeCustomFormatAd.text(name: String): String? = getText(name)?.toString()?.let { DfpAdLoader.sanitize(it) }

/** The image asset [name] of a custom-format ad, when it has one with a URI. */
internal fun NativeCustomFormatAd.image(name: String): NativeAd.Image? = getImage(name)?.takeIf { it.uri != null }
