/*
 * Binds a profile header and a metric bar for a section and sends follower and metric taps to the
 * action handler. bind fills the header at once and puts a placeholder metric on flipboard-service
 * sections. It then subscribes to the section's sidebar groups and fills the bar from the first
 * group that has metrics. The subscription is tied to itemView through bind.
 */
package feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import ads.SectionActionHandler
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.MetricBar
import flipboard.gui.board.ProfileHeaderView
import flipboard.model.Metric
import flipboard.service.Section
import rx.EmptyConsumer
import lifecycle.bind
import utils.StringFormat

class ProfileHeaderHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_profile, parent, false)), ActivePageRecyclerViewWrapper.VisibilityAware {
    private val headerView = itemView.findViewById<ProfileHeaderView>(R.id.feed_header_profile_header)
    private val metricBar = itemView.findViewById<MetricBar>(R.id.feed_header_profile_metric_bar)

    init {
        headerView.onFollowersClickListener = {
            onFollowersClicked()
        }
        metricBar.onMetricClickListener = {
            onMetricClicked(it)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        headerView.bindSection(section)
        if (section.serviceName == "flipboard") {
            // The placeholder has an empty label and zero value and holds the bar's place until
            // sidebar groups arrive. It is removed again just before the real metrics are added.
            metricBar.updateMetric(Metric("placeholder", "", 0))
        }
        // All the work runs in doOnNext, and the EmptyConsumer subscriber ignores the emitted
        // values.
        section.observeSidebarGroups()
                .doOnNext { sidebarGroups ->
                    sidebarGroups.firstOrNull {
                        // The first group whose metrics list is non-null wins. If there is none,
                        // the bar is left as it is.
                        it.metrics != null
                    }.let {
                        it?.metrics?.let {
                            // Keeps at most four metrics, leaving out the "follower" and
                            // "fediverseFollowers" types. Filtering runs lazily, so only the
                            // elements that are pulled update the follower count.
                            it.asSequence().filter { metric ->
                                when {
                                    metric.type == "follower" -> {
                                        headerView.setFollowersCount(StringFormat.format(itemView.resources.getString(R.string.follower_header_view_placeholder_format), metric.value))
                                        false
                                    }
                                    metric.type == "fediverseFollowers" -> {
                                        false
                                    }
                                    else -> true
                                }
                            }.take(4)
                                    .toList().let { metrics ->
                                        if (section.serviceName == "flipboard") {
                                            metricBar.removeMetric("placeholder")
                                        }
                                        // Given follower, articles, likes, fediverseFollowers,
                                        // magazines, comments and views, the bar gets articles,
                                        // likes, magazines and comments. The lambda is true only
                                        // for the articles type, which is then made the selected
                                        // metric.
                                        metricBar.addMetrics(metrics) {
                                            it == "articles"
                                        }
                                        metricBar.selectedMetric = "articles"
                                    }
                        }
                    }
                }
                .bind(itemView).subscribe(EmptyConsumer())
    }

    private fun onFollowersClicked() {
        // A tap on the header's followers reports the same follower type a metric tap would.
        actionHandler.handleMetricClick("follower")
    }

    private fun onMetricClicked(metricType: String) {
        actionHandler.handleMetricClick(metricType)
    }
}
