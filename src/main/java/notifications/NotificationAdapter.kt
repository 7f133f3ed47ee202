/*
 * Drives a RecyclerView of notification rows. Each row is mapped to a view type from its row kind,
 * or for item rows from the FeedItem's notification type, and a matching holder is inflated. The
 * row's FeedItem is then bound through the ItemBinder and ItemClickBinder interfaces. The
 * newest-read notification time is kept in a persisted long preference: it decides each row's
 * unread indicator, and tapping a row raises it and redraws that row. NotificationViewHolder runs
 * a fixed sequence of bind hooks that each subclass overrides per notification kind, and it also
 * provides the shared overflow, mute, block and report flows, which log usage events tagged with
 * NAV_FROM.
 */
package notifications

import ads.ActionListItemHolder
import ads.ActionSheetBuilder
import ads.CrashReporter
import ads.TypefaceStyleSpan
import usage.UsageEventFactory
import android.content.Context
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import time.TimeUtils
import dialogs.DialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.core.R.attr
import flipboard.core.R.dimen
import flipboard.core.R.drawable
import flipboard.core.R.id as Ids
import flipboard.core.R.layout
import flipboard.core.R.string
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.OverflowMenu
import flipboard.gui.section.AttributionBadgeView
import flipboard.gui.section.CommentInfo
import flipboard.gui.section.LikeInfo
import flipboard.gui.section.SectionActions
import flipboard.gui.section.SectionLinkNavigator
import flipboard.gui.section.SectionNavParams
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidItem
import flipboard.service.AppManager
import flipboard.util.UserActions
import flipboard.service.AppPreferences
import flipboard.service.FeedItemNavigator
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import flipboard.util.SocialHelper
import prefs.PreferenceStore
import ui.ViewUtils
import java.util.ArrayList

/**
 * Adapter for the notifications list.
 */
class NotificationAdapter(private val activity: FlipboardActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The ordinal of each entry is the int view type handed to RecyclerView. getItemViewType
     * returns it and onCreateViewHolder turns it back through fromOrdinal, so both sides always
     * agree on the same enum order.
     */
    enum class ViewType {
        HEADER,
        LOAD_MORE,
        NETWORK_ERROR,
        ITEM_COMMENT,
        ITEM_ACCEPT_INVITE,
        ITEM_RETWEET,
        ITEM_LIKE,
        ITEM_ADD,
        ITEM_DEFAULT;

        companion object {
            /**
             * Linear search over the entries. Any int with no matching ordinal, for example 9 or
             * -1, falls back to ITEM_DEFAULT instead of throwing.
             */
            fun fromOrdinal(int: Int) = values().find { it.ordinal == int } ?: ITEM_DEFAULT
        }
    }

    /**
     * Backing list for every position lookup. It is only replaced as a whole by setItems.
     */
    private val items = ArrayList<NotificationRow>()
    /**
     * Persisted preference with a default of -1. Until something is marked read, every item with a
     * dateCreated of 0 or more compares as newer and shows the unread indicator.
     */
    private val newestReadTimestampPref = PreferenceStore.longPreference(
        AppPreferences.getInstance(),
        "newestReadNotificationTimestamp",
        -1L
    )

    /**
     * Section from the last setItems call. It is passed to every bind and click handler, and it
     * may be null.
     */
    private var section: Section? = null
    /**
     * Delegated to newestReadTimestampPref, so every read and write of this property goes through
     * the preference object rather than a field.
     */
    private var newestReadNotificationTimestamp: Long by newestReadTimestampPref

    /**
     * Returns the backing list itself typed as read-only, so callers see later setItems changes
     * without getting a way to mutate it.
     */
    val itemsList: List<NotificationRow>
        get() = items

    /**
     * Replaces all rows and triggers a full refresh with notifyDataSetChanged. No diffing is done,
     * so every visible holder is rebound.
     */
    fun setItems(section: Section?, items: List<NotificationRow>) {
        this.section = section
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * The stored time only ever moves forward. With 1000 stored, a dateCreated of 900 is ignored
     * and a dateCreated of 1200 replaces it.
     */
    fun updateNewestReadTimestamp(dateCreated: Long) {
        if (dateCreated > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = dateCreated
        }
    }

    override fun getItemCount() = items.size

    /**
     * Header, load-more and error rows map directly from rowType. Any other row is classified by
     * its item's notificationType, and a null item or null type lands in ITEM_DEFAULT. The chosen
     * enum's ordinal is returned.
     */
    override fun getItemViewType(position: Int) = items[position].run {
        when (rowType) {
            NotificationRow.RowType.HEADER -> ViewType.HEADER
            NotificationRow.RowType.LOAD_MORE -> ViewType.LOAD_MORE
            NotificationRow.RowType.NETWORK_ERROR -> ViewType.NETWORK_ERROR
            else -> when (item?.notificationType) {
                // Direct comments, mentions and the three ActivityPub mention/reply kinds all
                // share the comment layout, with its reply and heart buttons.
                NotificationType.TYPE_COMMENT,
                NotificationType.TYPE_COMMENT_MENTION,
                NotificationType.TYPE_ACTIVITY_PUB_MENTION,
                NotificationType.TYPE_ACTIVITY_PUB_REPLY_DIRECT,
                NotificationType.TYPE_ACTIVITY_PUB_REPLY_THREAD -> ViewType.ITEM_COMMENT
                // Follows of the user and accepted invites both use the holder that shows a follow
                // button.
                NotificationType.TYPE_FOLLOW_YOU,
                NotificationType.TYPE_INVITE_ACCEPT -> ViewType.ITEM_ACCEPT_INVITE
                // Native likes and ActivityPub likes share LikeViewHolder; only the badge differs
                // between them.
                NotificationType.TYPE_LIKE,
                NotificationType.TYPE_ACTIVITY_PUB_LIKE -> ViewType.ITEM_LIKE
                // Retweets and ActivityPub announces share RetweetViewHolder.
                NotificationType.TYPE_RETWEET,
                NotificationType.TYPE_ACTIVITY_PUB_ANNOUNCE -> ViewType.ITEM_RETWEET
                NotificationType.TYPE_ADD -> ViewType.ITEM_ADD
                else -> ViewType.ITEM_DEFAULT
            }
        }.ordinal
    }

    /**
     * Every ViewType has its own branch, so the when is exhaustive and needs no else. Each holder
     * inflates its own layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (ViewType.fromOrdinal(viewType)) {
            ViewType.HEADER -> HeaderViewHolder(activity, parent)
            ViewType.LOAD_MORE -> LoadMoreViewHolder(activity, parent)
            ViewType.NETWORK_ERROR -> NetworkErrorViewHolder(activity, parent)
            ViewType.ITEM_COMMENT -> CommentViewHolder(activity, parent)
            ViewType.ITEM_ACCEPT_INVITE -> AcceptInviteViewHolder(activity, parent)
            ViewType.ITEM_RETWEET -> RetweetViewHolder(activity, parent)
            ViewType.ITEM_LIKE -> LikeViewHolder(activity, parent)
            ViewType.ITEM_ADD -> AddViewHolder(activity, parent)
            ViewType.ITEM_DEFAULT -> DefaultViewHolder(activity, parent)
        }

    /**
     * Rows without a FeedItem are skipped entirely, so a recycled holder on such a row keeps
     * whatever it showed before. The load-more and network-error holders implement neither
     * interface and are never bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position].item ?: return
        if (holder is ItemBinder) {
            holder.bind(activity, item, section, newestReadNotificationTimestamp)
        }
        if (holder is ItemClickBinder) {
            // The block runs inside the row's click listener. It marks everything up to this
            // item's dateCreated as read, then redraws this position so its indicator hides. The
            // position is the one captured at bind time.
            holder.bindClick(activity, section, item) {
                if (holder is NotificationViewHolder) {
                    updateNewestReadTimestamp(item.dateCreated)
                    notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * Fills a holder from one FeedItem. The timestamp argument is the adapter's newest-read time,
     * used for the unread indicator.
     */
    private interface ItemBinder {
        fun bind(
            context: Context,
            feedItem: FeedItem,
            section: Section?,
            newestReadNotificationTimestamp: Long
        )
    }

    /**
     * Attaches click handling. The block is the adapter's mark-as-read callback, invoked by the
     * holder on tap.
     */
    private interface ItemClickBinder {
        fun bindClick(
            context: Context,
            section: Section?,
            feedItem: FeedItem,
            block: () -> Unit
        )
    }

    /**
     * Uses the drawer header row layout and shows only the item's title; the other bind arguments
     * are ignored.
     */
    private class HeaderViewHolder(context: Context,
                           parent: ViewGroup,
                           view: View = LayoutInflater.from(context).inflate(layout.content_drawer_row_header, parent, false)
    ) : RecyclerView.ViewHolder(view), ItemBinder {
        private val titleView: TextView = view.findViewById(Ids.title)
        override fun bind(
            context: Context,
            feedItem: FeedItem,
            section: Section?,
            newestReadNotificationTimestamp: Long
        ) {
            titleView.text = feedItem.title

        }
    }

    /** Loading row shown while more notifications are fetched. */
    private class LoadMoreViewHolder(context: Context,
                             parent: ViewGroup,
                             view: View = LayoutInflater.from(context).inflate(
                                 layout.content_drawer_row_loading,
                                 parent,
                                 false
                             )
    ) : RecyclerView.ViewHolder(view)

    /** Row shown when notifications could not be loaded. */
    private class NetworkErrorViewHolder(context: Context,
                                         parent: ViewGroup,
                                         view: View = LayoutInflater.from(context).inflate(
                                 layout.notifications_network_error,
                                 parent,
                                 false
                             )
    ) : RecyclerView.ViewHolder(view)

    /**
     * Custom view holder that provides convenience methods to handle the diversity of our
     * notifications.
     */
    private abstract class NotificationViewHolder(
        val activity: FlipboardActivity,
        parent: ViewGroup,
        view: View = LayoutInflater.from(activity).inflate(layout.notification_item, parent, false)
    ) : RecyclerView.ViewHolder(view), ItemBinder, ItemClickBinder {

        /**
         * Last bound item and section, kept so that subclasses can reach them later through
         * getReferrerItem and getSection, for example from attach listeners and observers.
         */
        private var feedItem: FeedItem? = null
        private var section: Section? = null

        private val avatarView: ImageView = view.findViewById(Ids.notification_item_avatar)
        private val indicatorView: View = view.findViewById(Ids.notification_item_indicator)
        private val badgeView: AttributionBadgeView = view.findViewById(Ids.notification_item_avatar_badge)
        private val titleView: TextView = view.findViewById(Ids.notification_item_title)
        val textView: TextView = view.findViewById(Ids.notification_item_text)
        val captionView: TextView = view.findViewById(Ids.notification_item_caption)
        private val imageView: FLMediaView = view.findViewById(Ids.notification_item_image)
        val overflowButton: View = view.findViewById(Ids.notification_item_button_overflow)
        val replyButton: View = view.findViewById(Ids.notification_item_button_reply)
        val favoriteButton: ImageView = view.findViewById(Ids.notification_item_button_favorite)
        val followButton: FollowButton = view.findViewById(Ids.notification_item_button_follow)

        /**
         * Set once per holder, so follow actions from any notification row are attributed to the
         * notification list.
         */
        init {
            followButton.from = NAV_FROM
        }

        /**
         * Logs an item report event with success as 1 or 0 and the report type as target_id. On
         * cancel the report type is null.
         */
        private fun logReportEvent(
            item: FeedItem,
            section: Section?,
            success: Boolean,
            reportType: String?
        ) {
            val reportEvent: UsageEvent = UsageEventFactory.create(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.report,
                section,
                item,
                null
            )
            reportEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            reportEvent.set(UsageEvent.CommonEventData.nav_from, NAV_FROM)
            reportEvent.set(UsageEvent.CommonEventData.target_id, reportType)
            reportEvent.submit()
        }

        /**
         * Runs the hooks in a fixed order. The image is cleared and made visible first because an
         * earlier hideImage on this recycled holder leaves it gone, and bindImage only loads when
         * the view is visible.
         */
        override fun bind(
            context: Context,
            feedItem: FeedItem,
            section: Section?,
            newestReadNotificationTimestamp: Long
        ) {
            this.section = section
            this.feedItem = feedItem
            imageView.clear()
            imageView.isInvisible = false
            bindTimestampView(feedItem, newestReadNotificationTimestamp)
            bindAvatarView(context, feedItem)
            bindTitleView(feedItem)
            bindTextView(context, feedItem)
            bindCaptionView(context, feedItem)
            bindActionView(context, feedItem)
            // A null notificationType counts as not from ActivityPub.
            val isFromActivityPub = feedItem.notificationType?.isFromActivityPub() ?: false
            setAttributionForNotification(isFromActivityPub)
            bindContent(context, feedItem, section, isFromActivityPub)
        }

        /**
         * The caller's block runs before any navigation, so the row is marked read even if
         * navigation fails or does nothing.
         */
        override fun bindClick(
            context: Context,
            section: Section?,
            feedItem: FeedItem,
            block: () -> Unit
        ) {
            // Without a FlipboardActivity no click listener is set, because navigation needs an
            // activity.
            if (context !is FlipboardActivity) return
            val activity = context

            itemView.setOnClickListener {
                block()
                val notifType = feedItem.notificationType
                // Follow notifications, and any item without referred items, navigate by their own
                // links. The first section link wins; otherwise actionURL is parsed and opened,
                // and any exception is reported as non-fatal with the URL.
                if (notifType ==  NotificationType.TYPE_FOLLOW || !feedItem.hasReferredByItems()) {
                    val sectionLinks: List<FeedSectionLink>? = feedItem.sectionLinks
                    if (!sectionLinks.isNullOrEmpty()) {
                        feedItem.sectionLinks?.firstOrNull()?.let {
                            SectionLinkNavigator.create(it).open(activity, NAV_FROM)
                        }
                    } else if (feedItem.actionURL != null) {
                        try {
                            FlipboardUrlHandler.openUri(activity, Uri.parse(feedItem.actionURL), NAV_FROM, null)
                        } catch (e: Exception) {
                            CrashReporter.logNonFatal(e, feedItem.actionURL)
                        }
                    }
                } else if (activity.isActive()) {
                    // A magazine link takes precedence over a community link when both exist.
                    val magazineLink = feedItem.magazineSectionLink
                    val sectionLink = magazineLink ?: feedItem.communitySectionLink
                    // For an ADD notification that is not grouped, the first referred item is
                    // converted with toValidItem and held under the link's remoteid, and its id is
                    // passed to the section. Grouped items skip this step and simply open the
                    // section.
                    if (notifType == NotificationType.TYPE_ADD && sectionLink != null) {
                        val referredByThisItem = if (feedItem.grouped) {
                            null
                        } else {
                            feedItem
                        }
                        val referredByItem = referredByThisItem?.referredByItems?.firstOrNull()
                        val validItem = referredByItem?.toValidItem()
                        validItem?.let { valid ->
                            sectionLink.remoteid?.let { remoteId ->
                                FeedItemNavigator.holdItem(remoteId, valid.legacyItem)
                            }
                        }
                        SectionLinkNavigator.create(sectionLink).open(
                            activity,
                            NAV_FROM,
                            itemId = validItem?.id
                        )
                    } else if (notifType == NotificationType.TYPE_ACCEPTED_YOUR_INVITE && sectionLink != null) {
                        SectionLinkNavigator.create(sectionLink).open(
                            activity,
                            NAV_FROM
                        )
                    } else if (feedItem.actionURL != null && (notifType == NotificationType.MILESTONE || notifType == NotificationType.STATS)) {
                        FlipboardUrlHandler.openUri(activity, Uri.parse(feedItem.actionURL), NAV_FROM, null)
                    } else {
                        // Fallback: opens the first referred item's comments without the keyboard.
                        // If there is no referred item, nothing happens.
                        feedItem.referredByItems?.getOrNull(0)?.let {
                            it.openItemInSection(section, false)
                        }
                    }
                }
            }
        }

        /**
         * The hooks below are the base behavior of the bind sequence. By default the badge,
         * caption and action buttons are hidden, while text, image, title, indicator and avatar
         * are bound; subclasses override only what their notification kind shows.
         */
        protected open fun setAttributionForNotification(isFromActivityPub: Boolean) {
            hideBadge()
        }

        protected open fun bindContent(
            context: Context,
            feedItem: FeedItem,
            section: Section?,
            isFromActivityPub: Boolean
        ) {
            hideActionButtons()
        }

        protected open fun bindCaptionView(context: Context, feedItem: FeedItem) {
            hideCaption()
        }

        protected open fun bindTextView(context: Context, feedItem: FeedItem) {
            bindTextWithOptionalTimestamp(context, feedItem)
        }

        protected open fun bindActionView(context: Context, feedItem: FeedItem) {
            bindImage(context, feedItem)
        }

        private fun bindTitle(feedItem: FeedItem) {
            ViewUtils.setText(titleView, feedItem.contentTitle)
        }

        protected open fun bindTitleView(feedItem: FeedItem) {
            bindTitle(feedItem)
        }

        protected open fun bindTimestampView(feedItem: FeedItem, lastViewedNotificationTimestamp: Long) {
            bindReadIndicator(feedItem, lastViewedNotificationTimestamp)
        }

        protected open fun bindAvatarView(context: Context, feedItem: FeedItem) {
            bindAvatar(context, feedItem)
        }

        /**
         * Image choice, for example: when the first referred item has an image URL, that URL is
         * used. Otherwise the content image's best fit for the square notification icon size is
         * used. If neither exists, the image view is hidden.
         */
        protected fun bindImage(context: Context, feedItem: FeedItem) {
            // Prefer the first referred item's image, falling back to the content image.
            val itemWithImage = feedItem.referredByItems?.getOrNull(0)
            var imageUrl = itemWithImage?.getImageUrl()
            val iconSize = context.resources.getDimensionPixelSize(dimen.row_icon_size_notification)
            imageUrl = imageUrl ?: feedItem
                .contentImage
                ?.getBestFitUrl(iconSize, iconSize)
            if (imageView.isVisible && imageUrl != null) {
                ImageManager.newRequestBuilder(context)
                    .withImageUrl(imageUrl)
                    .intoMediaView(imageView)
            } else {
                hideImage()
            }
        }

        /**
         * The timestamp is appended after the author-highlighted text unless the caller passes
         * false. AddViewHolder does this when the timestamp moves to the caption.
         */
        protected fun bindTextWithOptionalTimestamp(context: Context, feedItem: FeedItem, includeTimestamp: Boolean = true) {
            var text = buildAuthorSpannable(context, feedItem.text, feedItem)
            if (includeTimestamp) {
                text = text?.append(buildTimestampSpan(context, feedItem))
            }
            textView.text = text
        }

        /**
         * Returns null for null text. It otherwise highlights the author's name in the text,
         * taking the name and target from authorSectionLink or, failing that, from
         * authorDisplayName and a user section built from userid plus service.
         */
        protected fun buildAuthorSpannable(
            context: Context,
            originalText: String?,
            feedItem: FeedItem
        ): SpannableStringBuilder? {
            return originalText?.let {
                val usernameSpan = SpannableStringBuilder(it)
                val username: String?
                var navParams: SectionLinkNavigator? = null
                val authorLink = feedItem.authorSectionLink
                if (authorLink != null) {
                    username = authorLink.authorDisplayName
                    navParams = SectionLinkNavigator.create(authorLink)
                } else {
                    username = feedItem.authorDisplayName
                    val userId = feedItem.userid
                    val service = feedItem.service
                    if (userId != null && service != null) {
                        navParams = SectionLinkNavigator.forSection(
                            Section.sectionForUser(userId, service)
                        )
                    }
                }
                // Styling needs both a name and a navigation target. Without either, the text is
                // returned unstyled.
                if (username != null && navParams != null) {
                    // Only the first occurrence is styled. For example, "Ann liked your post" with
                    // username "Ann" gets bold and click spans over indices 0 to 3; if the name
                    // does not appear in the text, nothing is styled.
                    val userStart = usernameSpan.indexOf(username)
                    if (userStart != -1) {
                        val userEnd = userStart + username.length
                        val typeFace =
                            AppManager.instance.getTypefaceByName("bold")
                        usernameSpan.setSpan(
                            TypefaceStyleSpan(typeFace),
                            userStart,
                            userEnd,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        usernameSpan.setSpan(
                            AuthorClickSpan(navParams, context),
                            userStart,
                            userEnd,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                }
              usernameSpan
            }
        }

        /**
         * Starts with a space so it can be appended straight after the text. The whole span, space
         * included, is drawn in the theme's tertiary text color.
         */
        protected fun buildTimestampSpan(context: Context, feedItem: FeedItem): Spannable {
            val timestamp = SpannableStringBuilder()
            timestamp.append(" " + TimeUtils.formatTimestamp(feedItem.dateCreated, context))
            val endIndex = timestamp.length
            timestamp.setSpan(
                ForegroundColorSpan(ViewUtils.getThemeColor(context, attr.textTertiary)),
                0,
                endIndex,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            return timestamp
        }

        /**
         * Item from the last bind, or null before the first bind.
         */
        protected fun getReferrerItem(): FeedItem? {
            return feedItem
        }

        protected fun getSection(): Section? {
            return section
        }

        /**
         * Shows the overflow button and opens the menu for this item and section on tap.
         */
        protected fun bindOverflowForItem(item: FeedItem, section: Section?) {
            overflowButton.isVisible = true
            overflowButton.setOnClickListener {
                showOverflowMenu(it, item, section)
            }
        }

        /** Opens the author's section when the author's name is tapped. */
        class AuthorClickSpan(
                private val navParams: SectionLinkNavigator,
                private val context: Context
            ) : ClickableSpan() {

            override fun onClick(widget: View) {
                navParams.open(context, NAV_FROM)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = ViewUtils.getThemeColor(context, attr.textPrimary)
            }
        }

        /** Show any advanced options for a particular item.  */
        protected fun showOverflowMenu(anchor: View?, item: FeedItem, section: Section?) {
            val context = itemView.context
            // The anchor must be non-null here; a null anchor throws.
            val popupMenu = OverflowMenu(context, anchor!!)
            val author = item.authorSectionLink
            if (author != null) {
                popupMenu.addItemWithId(string.show_less_mute_user) { unfollowAuthor(author) }
                if (author.authorDisplayName != null && author.userID != null && author.service != null) {
                    popupMenu.addItemWithTitle(
                        itemView.context.getString(
                            string.block_user_with_name,
                            author.authorDisplayName
                        )
                    ) {
                        showBlockUserDialog(author, anchor)
                    }
                }
            }
            item.referredByItems?.firstOrNull()?.let {
                popupMenu.addItemWithId(string.flag_inappropriate) {
                    showReportDialog(section, it)
                }
            }

            popupMenu.show()
        }

        /**
         * Confirmation dialog; blocking runs only on the positive button. The view is
         * force-unwrapped when the button is pressed.
         */
        protected fun showBlockUserDialog(link: FeedSectionLink, view: View?) {
            val builder = DialogBuilder(itemView.context)
            builder.setTitle(
                itemView.context.getString(
                    string.block_user_alert_title,
                    link.authorDisplayName
                )
            )
            builder.setMessage(string.block_user_alert_message)
            builder.setNegativeButton(string.block_user_cancel_button, null)
            builder.setPositiveButton(
                string.block_user_confirm_button
            ) { _, _ ->
                UserActions.blockUser(
                    link.userID, link.service, view!!
                )
            }
            builder.show()
        }

        /**
         * A tap_report event is logged before the sheet opens. The sheet offers three reasons, and
         * cancelling logs a failed report event with no report type.
         */
        protected fun showReportDialog(section: Section?, socialItem: FeedItem) {
            val tapEvent: UsageEvent = UsageEventFactory.create(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.tap_report,
                section,
                socialItem,
                null
            )
            tapEvent.set(UsageEvent.CommonEventData.nav_from, NAV_FROM)
            tapEvent.submit()

            // Display dialog box to get user confirmation
            val sheet = ActionSheetBuilder.create(activity)
            sheet.addInfoHeaderRes(string.report_inappropriate_title)
            sheet.addAction(
                string.report_content_type_offensive
            ) { reportOffensive(socialItem, section, it) }
            sheet.addAction(
                string.report_content_type_explicit
            ) { reportExplicit(socialItem, section, it) }
            sheet.addAction(
                string.report_content_type_objectionable
            ) { reportObjectionable(socialItem, section, it) }
            sheet.setCancelListener { onReportCancelled(socialItem, section) }
            sheet.show()
        }

        /**
         * Each reason passes a fixed report-type string: offensive, nsfw or objectionable.
         */
        private fun reportOffensive(socialItem: FeedItem, section: Section?, it: ActionListItemHolder) {
            onReportSelected(activity, socialItem, section, "offensive")
        }

        private fun reportExplicit(socialItem: FeedItem, section: Section?, it: ActionListItemHolder) {
            onReportSelected(activity, socialItem, section, "nsfw")
        }

        private fun reportObjectionable(
            socialItem: FeedItem,
            section: Section?,
            it: ActionListItemHolder
        ) {
            onReportSelected(activity, socialItem, section, "objectionable")
        }

        private fun onReportCancelled(socialItem: FeedItem, section: Section?) {
            logReportEvent(socialItem, section, false, null)
        }

        /**
         * Muting is delegated to UserActions with the author's section link.
         */
        private fun unfollowAuthor(link: FeedSectionLink) {
            UserActions.muteUser(activity, link)
        }

        /** Flags the item and logs whether the report succeeded. */
        private fun onReportSelected(activity: FlipboardActivity,
                                     item: FeedItem,
                                     section: Section?,
                                     reportType: String) {
            // The first callback logs the report as succeeded and the second as failed, both with
            // the chosen report type.
            SocialHelper.ReportHelper.flagItem(
                activity,
                section,
                item,
                reportType,
                false,
                { logReportEvent(item, section, true, reportType) },
                { logReportEvent(item, section, false, reportType) }
            )
        }

        companion object {
            /**
             * Tag used as nav_from for every navigation, usage event and follow button in this
             * list.
             */
            const val NAV_FROM = "notification_list"
        }

        /**
         * Makes the badge visible. The base hook hides it, so every bind sets the badge state
         * again.
         */
        protected fun setAttributionBadge(type: AttributionBadgeView.Attribution) {
            badgeView.isVisible = true
            badgeView.setAttribution(type)
        }

        /**
         * Loads the author image center-cropped, with the default avatar as a placeholder. Tapping
         * the avatar opens the author's profile.
         */
        private fun bindAvatar(context: Context, feedItem: FeedItem) {
            ImageManager.newRequestBuilder(context)
                .placeholderRes(drawable.avatar_default)
                .withImage(feedItem.authorImage)
                .centerCrop()
                .intoImageView(avatarView)
            avatarView.setOnClickListener {
                openAuthorProfile(context, feedItem)
            }
        }

        /**
         * Read rule: with a stored time of 1000, an item created at 1000 hides the indicator,
         * while one created at 1001 shows it. isInvisible keeps the indicator's space in the
         * layout.
         */
        private fun bindReadIndicator(feedItem: FeedItem, lastViewedNotificationTimestamp: Long) {
            indicatorView.isInvisible = feedItem.dateCreated <= lastViewedNotificationTimestamp
        }

        /**
         * Picks the target the same way as buildAuthorSpannable: the author section link first,
         * then a user section from userid and service. When neither is available, nothing opens.
         */
        private fun openAuthorProfile(context: Context, feedItem: FeedItem) {
            val authorLink = feedItem.authorSectionLink
            if (authorLink != null) {
                SectionLinkNavigator.create(authorLink).open(
                    context,
                    NAV_FROM
                )
            } else {
                val userId = feedItem.userid
                val service = feedItem.service
                if (userId != null && service != null) {
                    val userSection = Section.sectionForUser(userId, service)
                    SectionLinkNavigator.forSection(userSection).open(
                        context,
                        NAV_FROM
                    )
                }
            }
        }

        private fun hideBadge() {
            badgeView.isVisible = false
        }

        /**
         * Used whenever a notification kind has no actions to offer.
         */
        protected fun hideActionButtons() {
            overflowButton.isVisible = false
            replyButton.isVisible = false
            favoriteButton.isVisible = false
            followButton.isVisible = false
        }

        private fun hideCaption() {
            captionView.isVisible = false
        }

        /**
         * Sets the view to gone, not just invisible; bind resets it on the next use.
         */
        private fun hideImage() {
            imageView.clear()
            imageView.isVisible = false
        }

        /**
         * Opens the receiver's comment view in the given section, showing the keyboard when
         * requested. Reply buttons pass true and row taps pass false.
         */
        fun FeedItem.openItemInSection(section: Section?, showKeyboard: Boolean) {
            val navParams = SectionNavParams(activity, section, NAV_FROM)
            val composeParams =
                CommentInfo.Item(this, showKeyboard)
            SectionActions.performComment(navParams, composeParams)
        }
    }

    /** Aggregated magazine adds. */
    private class AddViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        NotificationViewHolder(activity, parent) {

        /**
         * Magazine adds always show the add badge, whatever their origin.
         */
        override fun setAttributionForNotification(isFromActivityPub: Boolean) {
            setAttributionBadge(AttributionBadgeView.Attribution.ADD)
        }

        /**
         * The caption is the first referred item's status text with the author highlighted, plus
         * the timestamp. Without status text the caption gets null.
         */
        override fun bindCaptionView(context: Context, feedItem: FeedItem) {
            val authorSpan = buildAuthorSpannable(
                context,
                feedItem.referredByItems?.firstOrNull()?.statusText,
                feedItem
            )
            ViewUtils.setText(captionView, authorSpan?.append(buildTimestampSpan(context, feedItem)))
        }

        override fun bindActionView(context: Context, feedItem: FeedItem) {
            bindImage(context, feedItem)
        }

        /**
         * The timestamp goes on the main text only when there is no status text. With status text
         * it moves to the caption, so it appears exactly once.
         */
        override fun bindTextView(context: Context, feedItem: FeedItem) {
            bindTextWithOptionalTimestamp(
                context,
                feedItem,
                feedItem.referredByItems?.firstOrNull()?.statusText.isNullOrEmpty()
            )
        }

        /**
         * Actions are shown only for an add with status text, a referred item and a non-null
         * section: overflow and reply are enabled, while follow and heart stay hidden.
         */
        override fun bindContent(context: Context,
                                 feedItem: FeedItem,
                                 section: Section?,
                                 isFromActivityPub: Boolean) {
            followButton.isVisible = false
            val statusText = feedItem.referredByItems?.firstOrNull()?.statusText
            if (statusText.isNullOrEmpty()) {
                hideActionButtons()
                return
            }

            val item = feedItem.referredByItems?.firstOrNull()
            if (item == null || section == null) {
                hideActionButtons()
                return
            }

            // The overflow menu is built for the notification item itself, so its flag entry
            // reports the first referred item.
            bindOverflowForItem(feedItem, section)

            // Reply opens the referred item with the keyboard shown.
            replyButton.isVisible = true
            replyButton.setOnClickListener {
                item.openItemInSection(section, true)
            }

            favoriteButton.isVisible = false
        }
    }

    /**
     * Follows and accepted invites. Shows a follow button for the first section link, if any.
     */
    private class AcceptInviteViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        NotificationViewHolder(activity, parent) {

        /**
         * The overflow, reply and heart buttons are always hidden. The follow button appears only
         * when there is a section link, and it is bound to the current user's section resolved
         * from the first link.
         */
        override fun bindContent(
            context: Context,
            feedItem: FeedItem,
            section: Section?,
            isFromActivityPub: Boolean
        ) {
            overflowButton.isVisible = false
            replyButton.isVisible = false
            favoriteButton.isVisible = false

            val sectionLinks = feedItem.sectionLinks
            if (!sectionLinks.isNullOrEmpty()) {
                followButton.isVisible = true
                followButton.section =
                    AppManager.instance.currentUser.getSectionForLink(
                        sectionLinks[0]
                    )
            } else {
                followButton.isVisible = false
            }
        }
    }

    /**
     * The default view holder.
     */
    private class DefaultViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        NotificationViewHolder(activity, parent) {

        /**
         * ActivityPub notifications get the fediverse badge; all others fall back to the base
         * behavior, which hides the badge.
         */
        override fun setAttributionForNotification(isFromActivityPub: Boolean) {
            if (isFromActivityPub) {
                setAttributionBadge(AttributionBadgeView.Attribution.SERVICE_FEDIVERSE)
            } else {
                super.setAttributionForNotification(false)
            }
        }

        override fun bindActionView(context: Context, feedItem: FeedItem) {
            bindImage(context, feedItem)
        }
    }

    /**
     * Comments, mentions and replies.
     */
    private class CommentViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        NotificationViewHolder(activity, parent) {
            /**
             * Set in bindContent so that the commentary observer rebinds the heart with the same
             * origin flag.
             */
            private var fromActivityPub = false

            /** Rebinds the like button whenever the referred item's commentary changes. */
            private val commentaryObserver: FeedItem.CommentaryChangedObserver =
            object : FeedItem.CommentaryChangedObserver {
                // Uses the section from the last bind, because the observer holds no section of
                // its own.
                override fun onCommentaryChanged(item: FeedItem) {
                    bindSocialItem(item, getSection(), fromActivityPub)
                }
            }

            /**
             * The observer is attached to the first referred item of the last-bound notification
             * while the row is on screen, and removed when it leaves, so updates only reach
             * attached rows.
             */
            init {
                itemView.addOnAttachStateChangeListener(object :
                    View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        getReferrerItem()?.referredByItems?.firstOrNull()?.addObserver(commentaryObserver)
                    }

                    override fun onViewDetachedFromWindow(v: View) {
                        getReferrerItem()?.referredByItems?.firstOrNull()?.removeObserver(commentaryObserver)
                    }
                })
            }

            /**
             * Comment-type rows always show a badge: fediverse for ActivityPub, and the comment
             * badge otherwise.
             */
            override fun setAttributionForNotification(isFromActivityPub: Boolean) {
                setAttributionBadge(if (isFromActivityPub) AttributionBadgeView.Attribution.SERVICE_FEDIVERSE else AttributionBadgeView.Attribution.COMMENT)
        }

        /**
         * A caption appears only when both textNoCaption and caption are non-blank. It is then
         * author-highlighted and carries the timestamp.
         */
        override fun bindCaptionView(context: Context, feedItem: FeedItem) {
            val caption =
                if (feedItem.textNoCaption.isNullOrBlank() ||
                    feedItem.caption.isNullOrBlank()
                ) {
                    null
                } else {
                    buildAuthorSpannable(context, feedItem.caption, feedItem)?.append(
                        buildTimestampSpan(context, feedItem)
                    )
                }
            ViewUtils.setText(captionView, caption)
        }

        /**
         * For example, with textNoCaption "Ann replied" and caption "Nice", the text is "Ann
         * replied" without a timestamp and the caption carries it. If either is blank, the full
         * text gets the timestamp instead.
         */
        override fun bindTextView(context: Context, feedItem: FeedItem) {
            // Avoid showing duplicate information if we have a valid caption.
            val shouldShowCaption =
                !feedItem.textNoCaption.isNullOrBlank() && !feedItem.caption.isNullOrBlank()
            val text = buildAuthorSpannable(
                context,
                if (shouldShowCaption) feedItem.textNoCaption else feedItem.text,
                feedItem
            )
                ?.also {
                    if (shouldShowCaption) return@also
                    it.append(buildTimestampSpan(context, feedItem))
                }
            textView.text = text
        }

        /**
         * With referred items, the overflow, reply and heart bindings apply to the first one, and
         * the follow button stays hidden.
         */
        override fun bindContent(context: Context,
                                 feedItem: FeedItem,
                                 section: Section?,
                                 isFromActivityPub: Boolean) {
            fromActivityPub = isFromActivityPub

            val referredByItems = feedItem.referredByItems

            // Without referred items, all actions are hidden.
            if (referredByItems.isNullOrEmpty()) {
                followButton.isVisible = false
                overflowButton.isVisible = false
                replyButton.isVisible = false
                favoriteButton.isVisible = false
                return
            }

            // Only the first referred item is used.
            val item = referredByItems.firstOrNull()

            // Reply to a comment on a post by opening the comment.
            bindOverflowForItem(feedItem, section)
            // Reply opens the first referred item's comments with the keyboard shown.
            replyButton.isVisible = true
            replyButton.setOnClickListener {
                item?.openItemInSection(section, true)
            }

            followButton.isVisible = false
            // Shows or hides the heart for the first referred item. The commentary observer calls
            // this again later with the same arguments.
            bindSocialItem(item, section, isFromActivityPub)
        }

        /**
         * Display a heart according to whether [socialItem] is liked on the app's own service.
         */
        private fun bindSocialItem(
            socialItem: FeedItem?,
            section: Section?,
            fromActivityPub: Boolean
        ) {
            // The heart is shown only for ActivityPub rows that have a referred item.
            if (socialItem == null || !fromActivityPub) {
                favoriteButton.isVisible = false
                return
            }
            // A filled heart is drawn untinted when the item is liked on the service; otherwise an
            // outline heart is tinted with the secondary text color.
            val isLiked = socialItem.isLikedOnService("flipboard")
            val likeResId = if (isLiked) {
                drawable.ic_blnc_heart_filled
            } else {
                drawable.ic_blnc_heart
            }
            favoriteButton.setImageResource(likeResId)
            ViewUtils.setImageTint(
                favoriteButton,
                if (isLiked) {
                    null
                } else {
                    ViewUtils.getThemeColor(activity, attr.newTextSecondary)
                }
            )

            favoriteButton.isVisible = true
            // A tap sends a like action for the item through SectionActions in this list's nav
            // context.
            favoriteButton.setOnClickListener {
                val navParams = SectionNavParams(
                    activity,
                    section,
                    NAV_FROM
                )
                val action = LikeInfo.Item(
                    socialItem,
                    likeType = "flipboard",
                    view = null
                )
                SectionActions.performLike(navParams, action)
            }
        }
    }

    /**
     * View holder for retweets and ActivityPub announces.
     */
    private class RetweetViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        NotificationViewHolder(activity, parent) {

        /**
         * Retweets and announces share a holder; ActivityPub announces get the fediverse badge,
         * and all others get the add badge.
         */
        override fun setAttributionForNotification(isFromActivityPub: Boolean) {
            setAttributionBadge(
                if (isFromActivityPub) AttributionBadgeView.Attribution.SERVICE_FEDIVERSE else AttributionBadgeView.Attribution.ADD
            )
        }

        override fun bindActionView(context: Context, feedItem: FeedItem) {
            bindImage(context, feedItem)
        }
    }

    /** Standard view holder for likes. */
    private class LikeViewHolder(activity: FlipboardActivity, parent: ViewGroup) :
        NotificationViewHolder(activity, parent) {

        /**
         * ActivityPub likes get the fediverse badge; all others get the like badge.
         */
        override fun setAttributionForNotification(isFromActivityPub: Boolean) {
            setAttributionBadge(
                if (isFromActivityPub) AttributionBadgeView.Attribution.SERVICE_FEDIVERSE else AttributionBadgeView.Attribution.LIKE
            )
        }

        override fun bindActionView(context: Context, feedItem: FeedItem) {
            bindImage(context, feedItem)
        }
    }
}
