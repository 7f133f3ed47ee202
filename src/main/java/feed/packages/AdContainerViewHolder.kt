/*
 * Hosts an already-built ad view inside a feed row. create builds a FrameLayout painted with the
 * theme background; it fills the width, and fills or wraps the height depending on isFullPageAd.
 * bind later moves the ad view of an MraidAdItem into that container.
 */
package feed.packages

import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.core.R
import flipboard.gui.MraidAdItemView
import flipboard.service.AdMetricsReporter
import flipboard.service.Section
import ui.ViewUtils

class AdContainerViewHolder(
    private val containerView: ViewGroup,
    private val adManager: AdMetricsReporter
) : PackageItemViewHolder(containerView) {
    companion object {
        fun create(parent: ViewGroup, adManager: AdMetricsReporter, isFullPageAd: Boolean = false): AdContainerViewHolder {
            return with(parent.context) {
                AdContainerViewHolder(
                    containerView = FrameLayout(this).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            if(isFullPageAd)
                                ViewGroup.LayoutParams.MATCH_PARENT
                            else
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                        setBackgroundColor(ViewUtils.getThemeColor(this@with, R.attr.backgroundDefault))
                    },
                    adManager = adManager,
                )
            }
        }
    }
    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws if the bound item is not an MraidAdItem, and view!! throws if the holder
        // has no view yet.
        with((packageItem as MraidAdItem).adHolder) {
            val view = view!!
            // Only an MraidAdItemView receives the metrics reporter; other view types are added
            // unchanged.
            when(view) {
                is MraidAdItemView -> view.adManager = adManager
            }
            (view.parent as? ViewGroup)?.removeView(view)
            // Clears whatever ad an earlier bind left in this recycled container.
            containerView.removeAllViews()
            containerView.addView(view)
        }
    }
}
