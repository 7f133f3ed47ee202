package feed.packages

import utils.StringFormat
import ui.ViewUtils
import com.flipboard.data.models.ValidItem
import com.flipboard.data.models.TopicItem
import ads.SectionActionHandler
import ads.withTopicHeading
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.AuthorTextBuilder
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import java.util.Locale

/**
 * View holder for a list item view in a horizontally scrolling franchise carousel view.
 */
class FranchiseCarouselViewHolder(
        itemView: View,
        private var section: Section,
        private val isFlipMode: Boolean
    ) : RecyclerView.ViewHolder(itemView) {

    companion object Factory {
        /**
         * Creates a new [FranchiseCarouselViewHolder].
         * @param section The feed section that this view holder will display items for.
         * @param parent The [ViewGroup] to inflate the view in.
         */
        fun create(section: Section, parent: ViewGroup, isFlipMode: Boolean = false): FranchiseCarouselViewHolder {
            val context = parent.context
            val layout = if (isFlipMode) {
                R.layout.package_franchise_carousel_gateway_item_view_full
            } else {
                R.layout.package_franchise_carousel_gateway_item_view
            }
            // Passing parent without attaching lets the inflated root take the parent's layout
            // params, while RecyclerView attaches the view itself.
            val itemView = LayoutInflater.from(context).inflate(layout, parent, false)

            return FranchiseCarouselViewHolder(itemView, section, isFlipMode)
        }
    }

    private val mediaView = itemView.findViewById<FLMediaView>(R.id.package_franchise_carousel_item_tile_image)
    private val typeIndicatorView = itemView.findViewById<ImageView>(R.id.package_franchise_carousel_item_type_indicator_image)
    private val typeView = itemView.findViewById<TextView>(R.id.package_franchise_carousel_item_type)
    private val titleView = itemView.findViewById<TextView>(R.id.package_franchise_carousel_item_title)
    private val authorAvatarView = itemView.findViewById<FLMediaView>(R.id.package_franchise_carousel_item_author_avatar)
    private val authorBylineView = itemView.findViewById<TextView>(R.id.package_franchise_carousel_item_author_byline)
    private val metricView = itemView.findViewById<TextView>(R.id.package_franchise_carousel_item_metric_text)

    private val followButton = itemView.findViewById<FollowButton>(R.id.package_franchise_carousel_item_follow_button)
    private val viewButton = itemView.findViewById<TextView>(R.id.package_franchise_carousel_item_view_button)

    private var feedItem: FeedItem? = null
    private var feedType: String? = null
    /**
     * A single observer instance is kept so that removeObserver can find the exact object that was
     * added.
     */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(feedItem: FeedItem) {
            // Rebind the follower metric when the commentary changes
            bindFollowerMetric(feedItem)
        }
    }

    init {
        // Observe commentary changes while attached
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Registration follows the window: on attach, the currently bound item gets the
            // observer again.
            override fun onViewAttachedToWindow(itemView: View) {
                feedItem?.addObserver(commentaryObserver)
            }

            // On detach the observer is dropped, so an off-screen holder stops rebinding its
            // metric.
            override fun onViewDetachedFromWindow(itemView: View) {
                feedItem?.removeObserver(commentaryObserver)
            }
        })
    }

    /**
     * Binds the view to an item with the given properties.
     *
     * @param feedItem Feed item to display
     * @param section Current section
     * @param titleString String to display for the item's title
     * @param itemMetricString String to display for the item's metric
     * @param image Image to display for the item
     * @param imageClickListener Listener for when the item's image is clicked
     */
    private fun bindItem(
            feedItem: FeedItem,
            section: Section,
            titleString: String?,
            suggestedSection: Section?,
            feedType: String?,
            viewButtonClickListener: (() -> Unit)? = null,
            itemMetricString: String?,
            image: Image? = null,
            validImage: ValidImage? = null,
            showSquareDimension: Boolean,
            fromView: String,
            imageClickListener: (() -> Unit)) {
        // A recycled holder must stop observing its previous item first, or commentary changes on
        // that item would overwrite this item's metric.
        this.feedItem?.removeObserver(commentaryObserver)
        this.feedItem = feedItem
        feedItem.addObserver(commentaryObserver)
        // This must be set before bindFollowerMetric runs below, because that method reads
        // this.feedType rather than taking it as a parameter.
        this.feedType = feedType
        applySquareLayout(showSquareDimension)
        mediaView.setOnClickListener { imageClickListener() }
        if (viewButtonClickListener != null) viewButton.setOnClickListener { viewButtonClickListener() }
        else viewButton.setOnClickListener(null)

        // This is a provisional value. For non-bundle types, bindFollowerMetric below replaces it
        // whenever profile metrics are present.
        ViewUtils.setTextOrGone(metricView, itemMetricString)

        // validImage wins when both images are given.
        when {
            // Load the image if it is present
            validImage != null -> ImageManager.newRequestBuilder(itemView.context)
                    .withValidImage(validImage)
                    .intoMediaView(mediaView)
            image != null -> ImageManager.newRequestBuilder(itemView.context)
                    .withImage(image)
                    .intoMediaView(mediaView)
        }

        if (feedType != null) {
            // Only these four types get a label, and any other type hides it.
            val contentDescription = when (feedType) {
                "bundle" -> itemView.context.getText(R.string.profile_metric_packages_singular)
                "profile" -> itemView.context.getText(R.string.section_gateway_type_profile)
                "magazine" -> itemView.context.getText(R.string.section_gateway_type_magazine)
                "topic" -> itemView.context.getText(R.string.section_gateway_type_topic)
                else -> null
            }
            ViewUtils.setTextOrGone(typeView, contentDescription)
            // Only bundles and magazines show the type indicator icon.
            val showTypeIndicator = feedType == "bundle" || feedType == "magazine"
            typeIndicatorView.visibility = if (showTypeIndicator) View.VISIBLE else View.GONE
        }

        // Set the title
        ViewUtils.setTextOrGone(titleView, if(feedType == "topic") titleString?.withTopicHeading() else titleString)

        // This runs after the metric above, so the follower count replaces the caller's metric
        // string.
        bindFollowerMetric(feedItem)

        // Load the author avatar if it is present
        val authorImage = feedItem.authorImage
        if (authorImage != null) {
            authorAvatarView.visibility = View.VISIBLE
            // The avatar is requested as a bitmap rather than a drawable.
            ImageManager.newRequestBuilder(itemView.context)
                .withImage(authorImage)
                .intoMediaView(authorAvatarView)
        } else {
            authorAvatarView.visibility = View.GONE
        }

        // Profiles show their description as byline, everything else the author display name
        val byline = when (feedType) {
            "profile" -> feedItem.description
            else -> feedItem.authorDisplayName?.let{ StringFormat.format(itemView.context.getString(R.string.toc_magazine_byline), it) }
        }
        ViewUtils.setTextOrGone(authorBylineView, byline)

        // Bundles show the view button, everything else the follow button if there is a suggested section to follow
        if (feedType != "bundle") {
            // Non-bundle items never show the view button, even when a click listener was set
            // above.
            viewButton.visibility = View.GONE
            if (suggestedSection != null) {
                followButton.visibility = View.VISIBLE
                followButton.from = fromView
                // feedId is the carousel's own section, while the button follows the suggested
                // section.
                followButton.setFeedId(section.remoteId)
                followButton.section = suggestedSection
                followButton.setCentered(true)
            } else {
                followButton.visibility = View.GONE
            }
        } else {
            followButton.visibility = View.GONE
            viewButton.visibility = View.VISIBLE
        }
    }

    /**
     * Applies the correct layout parameters dependent on if the item should use square dimensions.
     *
     * @param showSquareDimension Whether or not this item should use square dimensions
     */
    private fun applySquareLayout(showSquareDimension: Boolean) {
        // For square shaped items, we need to set the width on the item view and we need to apply the
        // ratio on the associated image view instead
        val itemViewLayoutParams = itemView.layoutParams
        // Square wins over flip mode. In flip mode, a non-square item keeps the sizes from the
        // full layout it was inflated with.
        if (showSquareDimension) {
            itemViewLayoutParams.width = itemView.context.resources.getDimensionPixelSize(R.dimen.package_group_carousel_list_item_square_width)
            val mediaViewLayoutParams = mediaView.layoutParams
            (mediaViewLayoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "1:1"
        } else if (!isFlipMode) {
            itemViewLayoutParams.width = itemView.context.resources.getDimensionPixelSize(R.dimen.package_group_carousel_list_item_rect_width)
            val mediaViewLayoutParams = mediaView.layoutParams
            (mediaViewLayoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "4:5"
        }
    }

    /**
     * Binds the follower metric string created using the follower metric in the given [FeedItem].
     *
     * @param feedItem Feed Item containing the follower metric
     */
    private fun bindFollowerMetric(feedItem: FeedItem) {
        // Bundles keep their article count instead of a follower metric
        val profileMetrics = feedItem.commentary.profileMetrics
        // A local copy allows a smart cast, since the property is a mutable var.
        val feedType = this.feedType
        // Bundles are skipped so the article count set in bindItem stays visible.
        if (feedType != null && feedType != "bundle" && profileMetrics != null) {
            // Only the first metric of type "follower" is used. If there is none, the metric view
            // is hidden.
            val followerMetricString = profileMetrics
                                            .firstOrNull { it?.type == "follower" }
                                            ?.let { AuthorTextBuilder.buildMetricText(itemView.context, it) }

            ViewUtils.setTextOrGone(metricView, followerMetricString)
        }
    }

    /**
     * Binds this view holder with an item.
     *
     * @param item Item element to display
     * @param actionHandler The action handler which handles package item click events
     * @param useSquareDimension Whether or not this item should use square dimensions
     */
    fun bindSectionItem(item: ValidItem<FeedItem>, actionHandler: SectionActionHandler, useSquareDimension: Boolean, navFrom: String) {
        // Only TopicItem instances are bound, and any other ValidItem leaves the holder unchanged.
        if (item is TopicItem) {
            val suggestedSection = FlipboardManager.instance.currentUser.getSectionById(
                item.sectionLink.remoteId,
                item.feedType,
                item.title,
                item.service,
                item.image?.fallbackUrl,
                false
            )
            val bundleSection = if (item.feedType == "bundle") item.legacyItem.section else null
            // This gives the count, a space, then the articles string lowercased in the default
            // locale, so 12 with "Articles" gives "12 articles".
            val articleCount = bundleSection?.let { StringFormat.format("%s %s", it.count, itemView.context.getString(R.string.articles)
                .lowercase(Locale.getDefault())
            )}
            bindItem(
                item.legacyItem,
                section,
                item.title,
                suggestedSection,
                item.feedType,
                viewButtonClickListener = { actionHandler.openSectionLink(item.sectionLink) },
                itemMetricString = articleCount,
                validImage = item.image,
                showSquareDimension = useSquareDimension,
                fromView = navFrom) {
                // This trailing lambda is the image click listener.
                actionHandler.handleItemClick(item, itemView, navFrom)
            }
        }
    }

    /**
     * Binds this view holder with an item.
     *
     * @param item Feed item to display
     * @param feedType Feed type of the item
     * @param useSquareDimension Whether or not this item should use square dimensions
     */
    fun bindFeedItem(item: FeedItem, feedType: String?, useSquareDimension: Boolean) {
        // Without a section id there is no suggested section, and the check below then skips
        // binding entirely.
        val feedItemSectionId = item.section?.remoteid
        val suggestedSection = if (feedItemSectionId != null)
            FlipboardManager.instance.currentUser.getSectionById(
                feedItemSectionId,
                item.feedType,
                item.title,
                item.service,
                item.getImageUrl(),
                false
            )
        else null

        // Items whose section cannot be resolved are not bound, so the holder keeps its previous
        // content.
        if (suggestedSection != null) {
            bindItem(
                item,
                section,
                item.title ?: "",
                suggestedSection = suggestedSection,
                feedType = feedType,
                itemMetricString = null,
                image = item.section?.tileImage,
                validImage = null,
                showSquareDimension =  useSquareDimension,
                fromView = "pagebox") {
                // Tapping the image opens the suggested section, using the same "pagebox" origin
                // as the follow button.
                SectionLinkNavigator.forSection(suggestedSection).open(itemView.context, "pagebox")
            }
        }
    }
}
