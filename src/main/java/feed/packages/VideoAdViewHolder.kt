/*
 * Holds a persistent video ad floater that the factory creates with its own layout. On each bind,
 * it passes the ad from the bound ad item to the floater with the persistence flag set.
 */
package feed.packages

import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.PersistentVideoAdFloater
import flipboard.service.AdMetricsReporter
import flipboard.service.Section

class VideoAdViewHolder(
	private val persistentVideoAdView: PersistentVideoAdFloater,
	private val adManager: AdMetricsReporter,
	private val section: Section
): PackageItemViewHolder(persistentVideoAdView) {
	companion object Factory {
		fun create(parent: ViewGroup, adManager: AdMetricsReporter, section: Section): VideoAdViewHolder {
			return VideoAdViewHolder(
				persistentVideoAdView = PersistentVideoAdFloater(parent.context, R.layout.persistent_video_ad_ngl),
				adManager,
				section
			)
		}
	}

	override fun bind(packageItem: PackageItem, section: Section) {
		val ad = (packageItem as AdItem).adHolder.ad
    // The section passed to bind is used here, not the one held by the constructor.
    persistentVideoAdView.bind(adManager, section, ad, isPersistent = true)
	}
}
