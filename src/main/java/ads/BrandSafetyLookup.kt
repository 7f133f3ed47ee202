/*
 * Resolves brand-safety keys for an ad into a stream of AdSlotHolder. With a null or blank
 * brandsafety value, the previous holder is passed on as is. Otherwise BrandSafetyService is
 * queried: BrandSafetyApplier copies the keys onto the constructor's holder, and
 * BrandSafetyFallback maps any keys value back to that same holder.
 */
package ads

import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.service.AdMetricsReporter.AdSlotHolder
import flipboard.service.BrandSafetyService
import io.reactivex.rxjava3.core.ObservableSource

class BrandSafetyLookup(private val ad: Ad, private val adSlotHolder: AdSlotHolder) : sb.f_2<AdSlotHolder?, ObservableSource<out AdSlotHolder>> {
    override fun apply(previousAdSlotData: AdSlotHolder?): ObservableSource<out AdSlotHolder> = if (ad.brandsafety.isNullOrBlank()) {
        // Throws NullPointerException if no previous holder was given.
        pb.l_2.d0(previousAdSlotData!!)
    } else {
        BrandSafetyService.getBrandSafetyKeys(ad.brandsafety!!).E(BrandSafetyApplier(adSlotHolder)).e0(BrandSafetyFallback(adSlotHolder))
    }

    private class BrandSafetyApplier(private val adSlotHolder: AdSlotHolder?) : sb.e_2<BrandSafetyKeys?> {
        override fun accept(brandSafetyKeys: BrandSafetyKeys?) {
            adSlotHolder!!.brandSafetyKeys = brandSafetyKeys
        }
    }

    private class BrandSafetyFallback(private val adSlotHolder: AdSlotHolder?) : sb.f_2<BrandSafetyKeys?, AdSlotHolder> {
        override fun apply(brandSafetyKeys: BrandSafetyKeys?): AdSlotHolder = adSlotHolder!!
    }
}
