/*
 * Builds a header view for a section by inflating a layout into itself, then showing the section's
 * title, author description and image, plus a metric bar filled from the section's sidebar groups.
 * The init block must run first because it inflates the views that bindSection writes to.
 * bindSection subscribes to the section's sidebar groups, narrows them with SidebarGroupFilter,
 * switches to the main thread and adds the metrics of the first group that has any. Metric taps go
 * to the companion's onMetricClicked, which acts only for a logged-out user tapping
 * "contributors".
 */
package community

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import ads.reporting.showViewAllMembers
import ads.getActivity
import flipboard.core.R as AppResources
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import rxutil.observeOnMain
import ui.ViewUtils

/**
 * A header for displaying metadata about a section.
 */
class CommunityGroupHeader(context: Context) : FrameLayout(context) {
    private val titleTextView: TextView by bindView(AppResources.id.community_group_header_title)
    private val subtitleTextView: TextView by bindView(AppResources.id.community_group_header_subtitle)
    private val backgroundImageView: FLMediaView by bindView(AppResources.id.community_group_header_image)
    private val metricBar: MetricBar by bindView(AppResources.id.community_group_header_metric_bar)

    init {
        // The views read below live in this layout, so the inflate call has to come before the
        // margin and metric bar setup.
        inflate(context, AppResources.layout.community_group_header, this)
        val lp = titleTextView.layoutParams as ViewGroup.MarginLayoutParams
        // Tablets get an item_space_overflow top margin on the title, and phones get 0.
        lp.topMargin = if (FlipboardManager.instance.isTablet) resources.getDimensionPixelOffset(AppResources.dimen.item_space_overflow) else 0

        // Selected and unselected metrics both use white, so selection does not change the text
        // color.
        metricBar.selectedTextColor = ViewUtils.getColor(context, AppResources.color.white)
        metricBar.unselectedTextColor = ViewUtils.getColor(context, AppResources.color.white)
    }

    fun bindSection(section: Section) {
        ViewUtils.setText(titleTextView, section.title)
        ViewUtils.setText(subtitleTextView, section.meta.authorDescription)
        // With no image URL, no request is made and the background view is left as it is.
        section.imageURL?.let {
            ImageManager.newRequestBuilder(context)
                    .withImageUrl(it)
                    .intoMediaView(backgroundImageView)
        }

        // The pipeline runs once per emission of sidebar groups, and each emission can add metrics
        // to the bar.
        section.observeSidebarGroups()
                .map { SidebarGroupFilter.filterSidebarGroups(it) }
                .observeOnMain()
                .doOnNext {
                    // Takes the first filtered group whose metrics are non-null and non-empty; the
                    // !! on the next line relies on this check. If no group qualifies, nothing is
                    // added.
                    it.firstOrNull { !it.metrics.isNullOrEmpty() }?.let {
                        metricBarFor(this).addMetrics(it.metrics!!) { false }
                    }
                }
                .subscribe()

        // Assigning the listener replaces any listener set by an earlier bindSection call.
        metricBar.onMetricClickListener = { metricType ->
            onMetricClicked(this, section, metricType)
        }
    }

    object SidebarGroupFilter {
        /**
         * Keeps groups that have a magazine usage type, at least one render hint of type
         * "sidebar", and non-null items, in their original order. An empty input gives an empty
         * list.
         */
        fun filterSidebarGroups(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
            return sidebarGroups
                    .filter {
                        it.isMagazineUsageType() &&
                                it.renderHints.any { it.type == "sidebar" } &&
                                it.items != null
                    }
        }
    }

    companion object {
        /**
         * Gives the sidebar-group pipeline in bindSection access to this header's private metric
         * bar.
         */
        fun metricBarFor(header: CommunityGroupHeader): MetricBar = header.metricBar

        private fun onMetricClicked(header: CommunityGroupHeader, section: Section, metricType: String) {
            // Logged-in users, and taps on any other metric type, get no action here.
            if (!FlipboardManager.instance.currentUser.isLoggedIn && metricType == "contributors") {
                val activity = header.getActivity()
                showViewAllMembers(activity, section, "layout")
            }
        }
    }
}
