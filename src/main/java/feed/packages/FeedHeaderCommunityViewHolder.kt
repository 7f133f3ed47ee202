/*
 * Inflates and binds the header at the top of a community section: background image, title,
 * subtitle, a join button for groups and a metric bar. bind fills most views straight from the
 * Section. It then subscribes to the section's sidebar groups off the main thread, keeps those
 * passing SidebarGroupFilter, and adds metrics from the first group that has any. The join button
 * is created once per holder and reused across later binds. Metric taps reach the action handler's
 * openLayout only for logged-out users tapping "contributors".
 */
package feed.packages

import ads.SectionActionHandler
import ads.getActivity
import android.view.View
import android.widget.FrameLayout
import community.CommunityJoinButton
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import util.RxUtils
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import rx.EmptyConsumer
import io.reactivex.rxjava3.functions.Function
import ui.ViewUtils

internal class FeedHeaderCommunityViewHolder(
  parent: ViewGroup,
  private val actionHandler: SectionActionHandler
) :
  PackageItemViewHolder(
    LayoutInflater.from(parent.context)
      .inflate(R.layout.feed_header_community, parent, false)
  ), ActivePageRecyclerViewWrapper.VisibilityAware {

  private val backgroundImage =
    itemView.findViewById<FLMediaView>(R.id.feed_header_community_background_image)

  private val titleView =
    itemView.findViewById<TextView>(R.id.feed_header_community_title)

  private val subtitleView =
    itemView.findViewById<TextView>(R.id.feed_header_community_subtitle)

  private val metricBar =
    itemView.findViewById<MetricBar>(R.id.feed_header_community_metric_bar)

  /** Holds the group's join/joined button (a [CommunityJoinButton], as the cover's toolbar shows it). */
  private val joinButtonContainer =
    itemView.findViewById<FrameLayout>(R.id.feed_header_community_join_container)

  init {
    // Selected and unselected metrics share one colour, so selecting a metric never changes its
    // text colour on the header background.
    metricBar.selectedTextColor = ViewUtils.getColor(itemView.context, R.color.white)
    metricBar.unselectedTextColor = ViewUtils.getColor(itemView.context, R.color.white)
    metricBar.onMetricClickListener = ::onMetricClick
  }

  private fun onMetricClick(metricType: String) {
    // Only a logged-out user tapping the "contributors" metric gets a response; every other
    // metric, and any tap by a logged-in user, does nothing here.
    if (!FlipboardManager.getInstance().currentUser.isLoggedIn &&
      metricType == "contributors"
    ) {
      actionHandler.openLayout()
    }
  }

  override fun bind(packageItem: PackageItem, section: Section) {
    // With no image URL the background is cleared, so a recycled holder does not keep the previous
    // section's image.
    section.imageURL
      ?.let {
        ImageManager.newRequestBuilder(itemView.context)
          .withImageUrl(it)
          .intoMediaView(backgroundImage)
      }
      ?: backgroundImage.clear()

    titleView.text = section.title

    // A group's header offers joining it (with its join form) and leaving it. The button follows
    // the section's membership itself, so it is made once.
    if (section.isGroup() && joinButtonContainer.childCount == 0) {
      joinButtonContainer.addView(CommunityJoinButton(itemView.getActivity(), section, "section_header").getButton())
    }
    // Visibility is set on every bind, so a holder reused for a non-group section hides a button
    // added for an earlier group.
    joinButtonContainer.visibility = if (section.isGroup()) View.VISIBLE else View.GONE

    ViewUtils.setTextOrGone(
      subtitleView,
      section.meta.authorDescription
    )

    RxUtils.observeOnMain(
      RxUtils.subscribeOnIo(section.observeSidebarGroups())
        .e0(SidebarGroupFilter)
    )
      .E {
        // Null metrics count as empty, and only the first matching group is used; e.g. groups with
        // metrics [], null, [a, b] yield [a, b].
        it.firstOrNull { it.metrics?.isNotEmpty() ?: false }
          ?.let {
            // The !! cannot fail because the predicate above only matches groups whose metrics are
            // non-null.
            metricBar.addMetrics(it.metrics!!) { false }
          }
      }
      .b(EmptyConsumer())
  }


  /**
   * Keeps groups of magazine usage type that have at least one "sidebar" render hint and non-null
   * items; a magazine group with a "sidebar" hint but null items is dropped.
   */
  private object SidebarGroupFilter : Function<List<SidebarGroup>, List<SidebarGroup>> {
    override fun apply(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
      return sidebarGroups
        .filter {
          it.isMagazineUsageType()
            && it.renderHints.any { hint -> hint.type == "sidebar" }
            && it.items != null
        }
    }
  }
}
