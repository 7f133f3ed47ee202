package detail

import ads.AdsRepository
import ads.BannerAdsRepository

/**
 * The article viewer's configuration: the banner ads it shows. The DI graph injects it into
 * flipboard.activities.DetailActivity; the screen takes it from here when nothing was injected.
 */
typealias DetailConfig = AdsRepository

object DetailConfigFactory {
    @JvmStatic
    fun provideDetailConfig(): DetailConfig = BannerAdsRepository()
}
