/*
 * Binds a topic feed header made of three parts. A subsection bar appears only when the header
 * item has subsections. There is a title, and a follower count that updates from the section's
 * event stream. When the header has a parent section, that section supplies the title and
 * followers instead of the bound section. The subsection bar still receives the bound section's
 * remote id. The follower subscription is tied to the item view through bind.
 */
package feed.packages

import ads.SectionActionHandler
import ads.withTopicHeading
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import rxutil.ignoreErrors
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.AuthorTextBuilder
import flipboard.service.Section
import flipboard.space.TopicSpaceController
import flipboard.space.TopicSpaceSubsectionsBar
import rx.EmptyConsumer
import lifecycle.bind
import ui.ViewUtils.setTextOrGone

internal class TopicHeaderViewHolder(
	parent: ViewGroup,
	private val subsectionsBarState: TopicSpaceController.ParcelableHolder?,
	private val actionHandler: SectionActionHandler
): PackageItemViewHolder(LayoutInflater
	.from(parent.context)
	.inflate(R.layout.feed_header_topic, parent, false)), ActivePageRecyclerViewWrapper.VisibilityAware {

	private val titleView: TextView = itemView.findViewById(R.id.feed_header_topic_title)
	private val followersView: TextView = itemView.findViewById(R.id.feed_header_topic_followers_count)

	private val subsectionsBar: TopicSpaceSubsectionsBar = itemView.findViewById(R.id.feed_header_topic_subsections_bar)

	override fun bind(packageItem: PackageItem, section: Section) {
		val feedHeaderTopic = packageItem as SectionHeaderItem

		// A null list and an empty list both hide the bar.
		if (!feedHeaderTopic.subsections.isNullOrEmpty()) {
			subsectionsBar.setSubsectionBarVisible(true)
			subsectionsBar.setSubsections(
				feedHeaderTopic.subsections,
				section.remoteId,
				subsectionsBarState) { actionHandler.notifySubsectionSelected(it) }
		} else {
			subsectionsBar.setSubsectionBarVisible(false)
		}

		// Use section from header (if specified) in place of the bound section
		val headerSection = feedHeaderTopic.parentSection ?: section
		titleView.text = headerSection.title?.withTopicHeading()

		// Each follower event becomes formatted metric text, or an empty string when its value is
		// null. Errors are ignored instead of reaching the subscriber.
		headerSection
			.sectionEvents("follower")
			.map { it.get()?.let { metricValue -> AuthorTextBuilder.buildMetricText(itemView.context, metricValue) } ?: "" }
			// Set follower count
			.ignoreErrors()
			.doOnNext { followersView.setTextOrGone(it) }
			.bind(itemView)
			.subscribe(EmptyConsumer())
	}
}
