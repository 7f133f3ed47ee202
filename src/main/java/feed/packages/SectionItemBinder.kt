/*
 * Fills an item's attribution row: the author avatar, the author name, and a reason line that may
 * carry a service icon. bind sends status items to bindStatus, where the row is always visible and
 * not clickable. Other items go to bindItemAttribution, where the row opens the item when tapped
 * and may be hidden. Both paths set authorShown, which isAuthorShown exposes and which also
 * decides whether "flipped" text appears. Text colors are picked once at construction and applied
 * in init.
 */
package feed.packages

import utils.StringFormat
import ads.SectionActionHandler
import ads.insertHashBefore
import ads.isFromSocialFollow
import ads.isFromSocialFollowFlip
import ads.isFromSocialFollowLike
import android.content.Context
import android.view.View
import android.widget.TextView
import ui.ViewUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * [SectionItemBinder] binds the attribution row (author avatar, author name and reason) of an item.
 */
class SectionItemBinder(
    private val section: Section,
    itemView: View,
    private val actionHandler: SectionActionHandler,
    isOverlay: Boolean,
    private val alsoSetContainerGoneWhenHidingBar: Boolean = false
) {

    /**
     * Each of these ids must exist in itemView; a missing one fails construction when Kotlin
     * assigns it to a non-null property.
     */
    private val attributionContainer: View = itemView.findViewById(R.id.package_item_attribution_container)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_item_attribution_actor_avatar)
    private val actorNameView: TextView = itemView.findViewById(R.id.package_item_attribution_actor_name)
    private val reasonView: TextView = itemView.findViewById(R.id.package_item_attribution_reason)

    private val context = itemView.context
    private val overlayTextColor = ViewUtils.getColor(context, R.color.white)
    /**
     * In overlay mode both reason text and its icon tint use white; otherwise they use the theme's
     * tertiary text color.
     */
    private val tertiaryTextColor = if (isOverlay) {
        overlayTextColor
    } else {
        ViewUtils.getThemeColor(context, R.attr.textTertiary)
    }

    private var currentItem: FeedItem? = null
    private var authorShown = false

    fun bind(item: FeedItem, hide: Boolean) {
        currentItem = item
        if (item.isStatus) {
            // Setting a click listener, even a null one, makes an Android view clickable, so
            // clickability is turned off explicitly. VISIBLE undoes a GONE left by an earlier
            // non-status bind.
            attributionContainer.setOnClickListener(null)
            attributionContainer.isClickable = false
            attributionContainer.visibility = View.VISIBLE
            bindStatus(item)
        } else {
            // This also makes the container clickable again after a status bind turned that off.
            attributionContainer.setOnClickListener {
                actionHandler.openLayoutItem(item)
            }
            bindItemAttribution(item, hide)
        }
    }

    /**
     * Whether the attributionContainer renders the author's name.
     */
    fun isAuthorShown() = authorShown

    private fun bindItemAttribution(item: FeedItem, hide: Boolean) {
        // When hidden, the container is set GONE only if the constructor flag asks for it;
        // otherwise it stays visible but empty, and the click listener set in bind stays on it.
        if (
            hide
            || section.isAttributionHidden()
            || section.nglFeedConfig != null
        ) {
            authorShown = false
            if (alsoSetContainerGoneWhenHidingBar) {
                attributionContainer.visibility = View.GONE
            }
            avatarView.visibility = View.GONE
            ViewUtils.setText(actorNameView, null)
            ViewUtils.setText(reasonView, null)
            reasonView.setCompoundDrawables(null, null, null, null)
            return
        }

        // Restores visibility in case an earlier hidden bind set the container GONE.
        attributionContainer.visibility = View.VISIBLE

        var sectionLink: FeedSectionLink? = null

        // An author link is used only outside profile sections, and only in magazine, community or
        // curator-likes sections or for social-follow items; in every other case no author is
        // shown.
        if (!section.isProfile()) {
            if (section.isMagazine() || section.isCommunity || section.isCuratorLikes()) {
                sectionLink = item.primaryItem.authorSectionLink
            } else if (item.isFromSocialFollow()) {
                sectionLink = item.primaryItem.authorSectionLink
            }
        }

        // The title wins over the username, and a blank name counts as no author.
        val authorName = sectionLink?.title ?: sectionLink?.username

        if (sectionLink == null || authorName == null || authorName.isBlank()) {
            authorShown = false
            avatarView.visibility = View.GONE
            ViewUtils.setText(actorNameView, null)
        } else {
            authorShown = true
            avatarView.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context)
                .placeholderRes(R.drawable.avatar_default)
                .withDefaultBorder()
                .withImage(sectionLink.image)
                .intoMediaView(avatarView)
            ViewUtils.setText(actorNameView, authorName)
        }

        // When the item has no reason, the section's simple reason is used instead.
        var reason = item.reason
            ?: section.meta.reasonSimple
        // There are three cases. Magazines and communities show no reason. When an author is
        // shown, or in a profile, "liked" or "flipped" text may appear. Otherwise the item's
        // reason text is used.
        val reasonText: CharSequence?

        if (section.isMagazine() || section.isCommunity) {
            reasonText = null
        } else if (authorShown || section.isProfile()) {
            reasonText = if (item.isFromSocialFollowLike()) {
                context.getString(R.string.liked_this_story)
            } else if (item.isFromSocialFollowFlip() || section.isProfile() || section.isCuratorLikes()) {
                buildFlippedText(item, context, section.isProfile())
            } else {
                null
            }
        } else {
            // A reason whose first link points at the section being shown is dropped, so the
            // reason line stays empty.
            if (reason != null
                && section.isSameSection(
                    reason.sectionLinks?.firstOrNull()
                )
            ) {
                reason = null
            }
            val link = reason?.sectionLinks?.firstOrNull()
            // For a topic link titled "news", insertHashBefore is given "news" to mark the topic
            // name as a hashtag in the reason text.
            reasonText = if (link?.type == "topic") {
                // Topics show the topic name as hashtag.
                reason?.text?.insertHashBefore(link.title)
            } else {
                reason?.text
            }
        }
        ViewUtils.setText(reasonView, reasonText)
        // Clears any service icon left by an earlier bindStatus on this reused view.
        reasonView.setCompoundDrawables(null, null, null, null)
    }

    private fun bindStatus(item: FeedItem) {
        var sectionLink: FeedSectionLink? = null
        // Only items from the "flipboard" service get an author link, so status items from other
        // services never show an avatar or name.
        if (item.service == "flipboard") {
            sectionLink = item.primaryItem.authorSectionLink
        }
        val authorName = sectionLink?.title ?: sectionLink?.username

        if (sectionLink == null || authorName == null || authorName.isBlank()) {
            authorShown = false
            avatarView.visibility = View.GONE
            ViewUtils.setText(actorNameView, null)
        } else {
            authorShown = true
            avatarView.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context)
                .placeholderRes(R.drawable.avatar_default)
                .withDefaultBorder()
                .withImage(sectionLink.image)
                .intoMediaView(avatarView)
            ViewUtils.setText(actorNameView, authorName)
        }

        // A tweet with no author display name, or a retweet whose original has no display name,
        // gets no reason. For a retweet, the format takes the retweeter first and the original
        // author second.
        val reasonText = when {
            item.primaryItem.isAttributionTweet -> {
                item.primaryItem.authorDisplayName?.takeIf { !it.isBlank() }?.let { name ->
                    if (!item.primaryItem.isRetweetText) {
                        val format = context.getString(R.string.author_tweeted_item_format)
                        StringFormat.format(format, name)
                    } else {
                        val sourceName = item.primaryItem.findOriginal().authorDisplayName
                        sourceName?.let {
                            val flpRetweet = context.getString(R.string.author_retweeted_author_format)
                            StringFormat.format(flpRetweet, name, it)
                        }
                    }
                }
            }
            item.primaryItem.isAttributionYouTube -> {
                context.getString(R.string.youtube)
            }
            else -> {
                if (authorShown && !section.isMagazine() && !section.isCommunity) {
                    val isInProfileSection = section.isProfile()
                    buildFlippedText(item, context, isInProfileSection)
                } else {
                    null
                }
            }
        }
        ViewUtils.setText(reasonView, reasonText)

        // An icon is shown only beside non-blank reason text, and an ActivityPub item takes the
        // fediverse icon even when it is also a tweet.
        val iconRes = when {
            reasonText.isNullOrBlank() -> null
            item.primaryItem.isFromActivityPub -> {
                R.drawable.ic_service_fediverse
            }
            item.primaryItem.isAttributionTweet -> {
                R.drawable.ic_service_twitter
            }
            item.primaryItem.isAttributionYouTube -> {
                R.drawable.ic_service_youtube
            }
            else -> null
        }
        reasonView.setCompoundDrawables(
            iconRes?.let {
                // setCompoundDrawables draws with the drawable's own bounds, so a square of the
                // icon-size dimension is set first.
                val drawable = ViewUtils.tintDrawable(ViewUtils.getDrawable(context, iconRes), tertiaryTextColor)
                val size = context.resources.getDimensionPixelSize(R.dimen.package_item_attribution_reason_icon_size)
                drawable.setBounds(0, 0, size, size)
                drawable
            },
            null, null, null
        )
    }

    init {
        // This runs after the view and color properties above are set, so both are ready here.
        actorNameView.setTextColor(if (isOverlay) overlayTextColor else ViewUtils.getThemeColor(context, R.attr.textPrimary))
        reasonView.setTextColor(tertiaryTextColor)
    }

    companion object {

        /**
         * An item flipped into a magazine titled "Travel" gets the flipped-into format filled with
         * "Travel". Without a magazine title, a profile section gets null and any other section
         * gets the generic "flipped this story" text.
         */
        private fun buildFlippedText(item: FeedItem, context: Context, isInProfileSection: Boolean): String? {
            val displayTitle = item.primaryItem.magazineSectionLink?.title
            return if (!displayTitle.isNullOrBlank()) {
                val flippedFormatString = context.getString(R.string.flipped_item_into_format)
                StringFormat.format(flippedFormatString, displayTitle)
            } else if (!isInProfileSection) {
                context.getString(R.string.flipped_this_story)
            } else {
                null
            }
        }
    }
}
