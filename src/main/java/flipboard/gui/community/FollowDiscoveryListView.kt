/*
 * Shows a header above a vertical stack of topic suggestions built from a feed element, hiding
 * topics whose section the user already follows. updateTopics binds topics into a fixed pool of
 * ten item views and puts every topic into reserveTopics. onMeasure keeps only the items that fit
 * the height and removes their topics from the reserve, so the reserve ends up holding the unshown
 * ones. When the user follows a topic in a view, replaceFollowedTopic fades that view out and
 * takes the oldest reserve topic. ReplaceAnimatorListener then rebinds the view and fades it back
 * in. onLayout stacks the header and items top to bottom.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import community.FollowDiscoveryItemView
import community.FollowDiscoveryTopics
import com.flipboard.data.models.FeedElementResponse
import com.flipboard.data.models.TopicItem
import flipboard.core.R
import flipboard.gui.AdItemViewBase
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Logger
import util.nullIfEmpty

class FollowDiscoveryListView(context: Context, attrs: AttributeSet) : AdItemViewBase(context, attrs) {
    /**
     * Topics keyed by id, in insertion order, that are not on screen. updateTopics fills it,
     * onMeasure trims it and replaceFollowedTopic consumes it. It is never cleared, so a later
     * updateTopics adds to older entries, and a repeated id overwrites its value while keeping its
     * original position.
     */
    private val reserveTopics = linkedMapOf<String, TopicItem<FeedItem>>()
    private val headerContainer: View by bindView(R.id.follow_discovery_list_header)
    private val itemViews: MutableList<FollowDiscoveryItemView> = mutableListOf()
    private val childViewMargin by bindDimen(R.dimen.spacing_48)
    private val space by bindDimen(R.dimen.spacing_16)
    private var section: Section? = null
    /**
     * When set, it replaces the parent's height constraint in onMeasure.
     */
    var maxHeight: Int? = null
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    fun updateTopics(section: Section, item: FeedElementResponse<FeedItem>) {
        this.section = section
        val allTopics = item.items.filterIsInstance<TopicItem<FeedItem>>()
        // Skip topics whose section the user already follows; fall back to the full list
        val topics = allTopics
            .filter {
                val topicSection = FlipboardManager.instance.currentUser.findSection(it.sectionLink.remoteId)
                topicSection == null || !topicSection.isFollowed
            }.let {
                // An empty filtered list becomes null, so the elvis falls back to showing every
                // topic even if all of them are already followed.
                it.nullIfEmpty() as List<TopicItem<FeedItem>>?
            } ?: allTopics
        // Views past the topic count are hidden. zip below binds only min(views, topics) pairs, so
        // with 10 views and 3 topics, views 4 to 10 stay gone.
        itemViews.drop(topics.size).forEach { it.visibility = View.GONE }
        if (topics.isNotEmpty()) {
            val logger = FollowDiscoveryTopics.getTopicLog()
            if (logger.isEnabled) {
                val tag = if (logger === Logger.main) Logger.baseTag() else Logger.baseTag() + ": " + logger.name
                Log.d(tag, "${topics.size} topics to show: ${topics.map { "[${it.title}]" }}\nOriginal list (${allTopics.size}): ${allTopics.map { "[${it.title}]" }}")
            }
            // Every topic, including the ones bound right now, enters the reserve. onMeasure
            // removes those that actually end up visible.
            topics.associateByTo(reserveTopics) { it.id }
            itemViews.zip(topics).forEach { (itemView, topicItem) ->
                itemView.visibility = View.VISIBLE
                itemView.bind(topicItem, section)
                // Following a topic swaps this view's content for the next reserve topic.
                itemView.onFollow = { view -> replaceFollowedTopic(view) }
            }
        } else {
            val logger = FollowDiscoveryTopics.getTopicLog()
            if (logger.isEnabled) {
                val tag = if (logger === Logger.main) Logger.baseTag() else Logger.baseTag() + ": " + logger.name
                Log.d(tag, "No topics to show\nOriginal list (${allTopics.size}): ${allTopics.map { "[${it.title}]" }}")
            }
        }
    }

    private fun replaceFollowedTopic(itemView: FollowDiscoveryItemView) {
        // Takes the oldest remaining reserve entry. With an empty reserve, the followed topic
        // simply stays in place.
        val replaceTopicKey = reserveTopics.keys.firstOrNull()
        if (replaceTopicKey != null) {
            val replaceTopicItem = reserveTopics.remove(replaceTopicKey)
            // The topic leaves the reserve before the 500 ms delay and 300 ms fade start, so a
            // follow on another view during that time gets the next entry.
            if (replaceTopicItem != null) {
                // Fade out old item and fade in new item.
                itemView.animate()
                    .alpha(0.0f)
                    .setStartDelay(500)
                    .setDuration(300)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .setListener(ReplaceAnimatorListener(itemView, replaceTopicItem, this))
                    .start()
            }
        }
    }

    /**
     * Rebinds the item view once its fade-out ends, then fades it back in.
     */
    private class ReplaceAnimatorListener(
            private val itemView: FollowDiscoveryItemView,
            private val topic: TopicItem<FeedItem>,
            private val listView: FollowDiscoveryListView)
        : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            val logger = FollowDiscoveryTopics.getTopicLog()
            if (logger.isEnabled) {
                val tag = if (logger === Logger.main) Logger.baseTag() else Logger.baseTag() + ": " + logger.name
                val oldTopicName = itemView.item?.title
                val newTopicName = topic.title
                val remainingReserveTopics = listView.reserveTopics
                Log.d(tag, "Replacing topic: [$oldTopicName] -> [$newTopicName]\nRemaining reserve topics (${remainingReserveTopics.size}): ${remainingReserveTopics.map { "[${it.value.title}]" }}")
            }
            // The list's section is read at this point, so a section set by a later updateTopics
            // is the one used.
            itemView.bind(topic, listView.section)
            // A ViewPropertyAnimator keeps its listener across animations. Clearing it prevents
            // the end of the fade-in from calling onAnimationEnd again and restarting the swap.
            itemView.animate()
                .alpha(1.0f)
                .setDuration(300)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setListener(null)
                .setStartDelay(500)
                .start()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // A fixed pool of ten item views caps how many topics can show at once. All views start
        // hidden until updateTopics binds them.
        for (i in 1..10) {
            val itemView = FollowDiscoveryItemView(context)
            itemViews.add(itemView)
            addView(itemView)

            val topMargin = if (i == 1) childViewMargin else space
            // The cast requires addView to have given the child MarginLayoutParams. The first
            // item's top margin is spacing_48 and the rest use spacing_16.
            itemView.layoutParams = (itemView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
            }
            itemView.visibility = GONE
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = maxHeight
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // Wrapping maxHeight in an AT_MOST spec and reading its size just yields maxHeight, so the
        // parent's height spec is ignored in that case.
        val height = if (maxHeight != null) {
            val maxHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
            View.MeasureSpec.getSize(maxHeightMeasureSpec)
        } else {
            View.MeasureSpec.getSize(heightMeasureSpec)
        }
        val contentHeight = height - paddingTop - paddingBottom
        measureView(headerContainer, widthMeasureSpec, heightMeasureSpec)
        // This is the height budget left for items after the header and its margins.
        var remainingHeight = contentHeight - AdItemViewBase.ChildLayouts.getMeasuredHeightWithMargins(headerContainer)
        itemViews.forEach {
            measureChildWithMargins(it, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val itemHeight = AdItemViewBase.ChildLayouts.getMeasuredHeightWithMargins(it)
            // Each item is checked on its own, so a shorter item can still fit after a taller one
            // was dropped. With content 600, header 100 and items of 120, four fit (500-480 leaves
            // 20) and the rest are hidden. A view hidden here stays hidden until updateTopics
            // shows it again.
            if (it.visibility == View.VISIBLE && remainingHeight >= itemHeight) {
                remainingHeight -= itemHeight
                // Discard the visible topic from the reserve.
                val visibleTopic: TopicItem<FeedItem>? = it.item
                visibleTopic?.let { topicItem ->
                    reserveTopics.remove(topicItem.id)?.also {
                        // Topic removed from reserve...
                        val logger = FollowDiscoveryTopics.getTopicLog()
                        if (logger.isEnabled) {
                            val tag = if (logger === Logger.main) Logger.baseTag() else Logger.baseTag() + ": " + logger.name
                            Log.d(tag, "Showing [${visibleTopic.title}] in initial list")
                        }
                    }
                }
            } else {
                it.visibility = View.GONE
            }
        }

        // The view reports the full available height, not the sum of the items it kept.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var childTop = paddingTop
        val childLeft = paddingLeft
        val childRight = r - l - paddingRight
        // The header goes first, then each item is stacked beneath it, with childTop advancing by
        // the value layoutFromTop returns for each child.
        childTop += AdItemViewBase.ChildLayouts.layoutFromTop(headerContainer, childTop, childLeft, childRight, Gravity.CENTER)
        itemViews.forEach {
            childTop += AdItemViewBase.ChildLayouts.layoutFromTop(it, childTop, childLeft, childRight, Gravity.CENTER)
        }
    }
}
