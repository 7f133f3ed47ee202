/*
 * Binds a generic post item into one of three inflated layouts, whose view ids are looked up once
 * and may be absent from some layouts. Binding first hands the item to the action bar, byline and
 * playback presenters, then fills images, the numbered title, excerpt, publisher avatar and
 * attribution, setting each toggled view's visibility in both branches. Clicks on the row or
 * avatar go to the action handler using the last bound item.
 */
package feed.packages

import com.flipboard.data.models.ArticleItem
import com.flipboard.data.models.AttributedItem
import com.flipboard.data.models.ItemWithFlag
import ads.BylineFormatter
import ads.SectionActionHandler
import ui.ViewUtils.getColorCompat
import ui.ViewUtils.getThemeColor
import ui.ViewUtils.setTextOrGone
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.bindColor
import flipboard.gui.component.PaywallIndicatorView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

class GenericItemViewHolder private constructor(
        section: Section,
        itemView: View,
        private val overlay: Boolean,
        private val smallVariant: Boolean,
        private val actionHandler: SectionActionHandler)
    : PackageItemViewHolder(itemView) {
    companion object Factory {
        fun create(section: Section, viewType: ViewType, parent: ViewGroup,
                   actionHandler: SectionActionHandler): GenericItemViewHolder {
            // Medium and large share one layout; overlay mode is on only for full page and the
            // small variant only for small.
            val layout = when (viewType) {
                ViewType.ITEM_POST_SMALL -> R.layout.package_item_generic_small
                ViewType.ITEM_POST_MEDIUM,
                ViewType.ITEM_POST_LARGE -> R.layout.package_item_generic_medium_or_large
                ViewType.ITEM_POST_FULL_PAGE -> R.layout.package_item_generic_full_page
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${GenericItemViewHolder::class.java.simpleName}!")
            }
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return GenericItemViewHolder(
                    section,
                    view,
                    viewType == ViewType.ITEM_POST_FULL_PAGE,
                    viewType == ViewType.ITEM_POST_SMALL,
                    actionHandler)
        }
    }

    private lateinit var genericItem: GenericItem
    /**
     * Nullable lookups are ids missing from some layouts; the non-null ones below must exist in
     * all three, since a null from findViewById fails on assignment to a non-null property.
     */
    private val aspectRatioFrame: FixedAspectRatioFrameLayout? = itemView.findViewById(R.id.package_item_generic_image_aspect_ratio_frame_layout)
    private val smallImageContainer: View? = itemView.findViewById(R.id.package_item_generic_small_image_container)
    private val imageGroup: FLMediaViewGroup? = itemView.findViewById(R.id.package_item_generic_image_group)
    private val imageBackground: FLMediaView? = itemView.findViewById(R.id.package_item_generic_image_background)
    private val paywallIndicator: PaywallIndicatorView = itemView.findViewById(R.id.package_item_generic_paywall_indicator)
    private val titleView: TextView = itemView.findViewById(R.id.package_item_generic_title)
    private val excerptView: TextView? = itemView.findViewById(R.id.package_item_generic_excerpt)
    private val publisherAvatar: FLMediaView = itemView.findViewById(R.id.package_item_generic_publisher_avatar)
    private val publisherNameView: TextView = itemView.findViewById(R.id.package_item_generic_publisher_name)
    private val brandColor by bindColor(R.color.brand_red)
    private val whiteColor = itemView.context.getColorCompat(R.color.white)
    private val mediaPresenter: PackageActionBar = PackageActionBar(itemView, actionHandler, true, overlay)
    private val bylinePresenter: SectionItemBinder = SectionItemBinder(section, itemView, actionHandler, overlay)
    private val actionsPresenter: PackagePlaybackViewHolder = PackagePlaybackViewHolder(itemView, actionHandler)

    init {
        // Both listeners read genericItem, so they rely on bind having run for this view.
        itemView.setOnClickListener {
            actionHandler.handleItemClick(genericItem.item, itemView, "layout")
        }
        publisherAvatar.setOnClickListener {
            genericItem.sectionLink?.let { actionHandler.openSectionLink(it) }
        }
    }

    fun clearPaywall() {
        paywallIndicator.clear()
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        genericItem = packageItem as GenericItem
        mediaPresenter.bindPackageItem(packageItem)
        // Must run before the avatar check below, which asks this presenter whether an author is
        // shown for the current item.
        bylinePresenter.bind(genericItem.item.legacyItem, genericItem.isInGroup)
        actionsPresenter.bind(genericItem.item)
        // Articles get a ratio of 1, every other item 1.7778.
        aspectRatioFrame?.setAspectRatio(
                if (packageItem.item is ArticleItem) 1f else 1.7778f)

        val context = itemView.context
        // Layouts with a background view show only the first image there; others use the image
        // group.
        if (imageBackground != null) {
            ImageManager.newRequestBuilder(context)
                    .withValidImage(packageItem.images?.firstOrNull())
                    .intoMediaView(imageBackground)
        } else {
            val items = packageItem.images
                    ?.map { FLMediaViewGroup.Media.Item(it) }
            // An empty list is treated like no images: the containers hide and the excerpt may use
            // four lines instead of two.
            if (items != null && items.isNotEmpty()) {
                excerptView?.maxLines = 2
                aspectRatioFrame?.visibility = View.VISIBLE
                smallImageContainer?.visibility = View.VISIBLE
                imageGroup?.setMedia(items, null, null)
            } else {
                excerptView?.maxLines = 4
                aspectRatioFrame?.visibility = View.GONE
                smallImageContainer?.visibility = View.GONE
            }
        }
        // Paywall indicator visibility follows the item's paywall flag, and its style follows the
        // holder's overlay and small-variant modes.
        paywallIndicator.visibility = if (packageItem.item.hasPaywall) View.VISIBLE else View.GONE
        paywallIndicator.setOverlay(overlay)
        paywallIndicator.setUseSmallVariant(smallVariant)
        // A number prefixes the title in brand color, e.g. number 3 and title Foo give 3. Foo with
        // only the 3. part colored.
        titleView.text = if (packageItem.number == null) packageItem.title else {
            SpannableStringBuilder().run {
                val colorSpan = ForegroundColorSpan(brandColor)
                val start = length
                append("${packageItem.number}. ")
                // The span runs from the recorded start to the current length, covering exactly
                // the prefix just appended.
                setSpan(colorSpan, start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                append(packageItem.title)
                SpannedString(this)
            }
        }
        // Only large posts show the excerpt, so the max-line limits set above affect only them.
        if (packageItem.viewType == ViewType.ITEM_POST_LARGE) {
            excerptView?.setTextOrGone(packageItem.author)
        } else {
            excerptView?.visibility = View.GONE
        }

        val imageUrl = packageItem.sectionLink?.image
        // The avatar appears only when the section link has an image and the byline is not already
        // showing an author.
        if (imageUrl != null && !bylinePresenter.isAuthorShown()) {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context)
                    .withValidImage(imageUrl)
                    .placeholderRes(R.drawable.avatar_default)
                    .withDefaultBorder()
                    .intoMediaView(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }

        // Attribution text is white in overlay mode and the theme's primary text color otherwise;
        // tapping its section link opens it through the handler.
        publisherNameView.text = BylineFormatter.buildAttribution(
                context,
                packageItem.sectionLink,
                packageItem.domain,
                packageItem.item.legacyItem.itemPrice,
                if (overlay) whiteColor else context.getThemeColor(R.attr.textPrimary),
                FlipboardManager.instance.normalTypeface,
                packageItem.item is ItemWithFlag<*>,
                (packageItem.item as? AttributedItem<*>)?.attribution,
                { actionHandler.openSectionLink(it) })
        // Passing 0 clears the start drawable, so the red bolt appears only for high-priority
        // items and is removed when the view is reused.
        publisherNameView.setCompoundDrawablesWithIntrinsicBounds(
                if (packageItem.highPriority) R.drawable.ic_redbolt else 0, 0, 0, 0)
    }
}
