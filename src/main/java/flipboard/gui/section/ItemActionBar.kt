/*
 * Builds the action bar shown under a feed item and keeps it in step with that item. bind() stores
 * the section and item, sets each core action's visibility and enabled flags, and binds either an
 * attribution or a status. It turns that entry's text into a linkified caption and wires the click
 * handlers for the core actions and the more button. Like, comment and flip counts come from the
 * item's commentary, both at bind time and again on window attach. While attached, an observer is
 * registered for items with social activity. The inverted flag recolours every child, and
 * onMeasure decides whether the caption fits.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import ui.ViewUtils.getColorCompat
import ui.ViewUtils.getThemeColor
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceIds
import ads.getActivity
import ads.linkifyText

class ItemActionBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val coreActionsBar: CoreActionsBar by bindView(R.id.item_action_bar_core_actions_bar)
    private val moreButton: FLChameleonImageView by bindView(R.id.item_action_bar_more_button)
    val attribution: ItemActionBarAttribution by bindView(R.id.item_action_bar_attribution)
    private val captionView: FLTextView by bindView(R.id.item_action_bar_caption)
    val commentBoxDecorationView: CommentBoxDecorationView by bindView(R.id.item_action_bar_comment_box)

    var section: Section? = null
    /**
     * The setter acts only on a real change, so assigning the current value (false at start) does
     * no recolouring; bind() still reapplies the core-bar and more-button part through
     * applyInvertedState.
     */
    var inverted: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                applyInvertedState()

                val context = context
                val textColor = if (value) context.getColorCompat(R.color.white) else context.getThemeColor(R.attr.textPrimary)
                attribution.setInverted(inverted)
                captionView.setTextColor(textColor)
                captionView.updateLinkColors(value)
                commentBoxDecorationView.setInverted(value)
            }
        }
    var item: FeedItem? = null
    private val actionObserver = ItemActionObserver(this)
    private var configService: ConfigService? = null
    private var hasSocialActivity = false
    /**
     * The setter only switches the comment box between VISIBLE and GONE.
     */
    var showCommentBoxDecoration: Boolean = false
        set(value) {
            commentBoxDecorationView.visibility = if (value) View.VISIBLE else View.GONE
        }

    init {
        // Inflates the layout into this view, so the bindView fields can resolve their children
        // only after this runs.
        LayoutInflater.from(context).inflate(R.layout.item_action_bar, this)
        orientation = LinearLayout.VERTICAL

        setBackgroundResource(R.drawable.rich_item_grey_selector)
    }

    internal fun updateActionCounts(item: FeedItem) {
        // A null section counts as not magazine-or-author, and that flag changes how like and flip
        // counts are computed.
        val isMagazineOrAuthor = section?.isMagazineOrAuthor() ?: false
        val coreActionStates = coreActionsBar.coreActionStates
        val commentary = item.commentary

        coreActionStates.likeState.count = commentary.likeCount(isMagazineOrAuthor)
        coreActionStates.likeState.isSelected = item.isLiked()

        coreActionStates.commentState.count = commentary.commentCount()

        coreActionStates.flipState.count = commentary.shareCount(isMagazineOrAuthor)
    }

    private fun applyInvertedState() {
        coreActionsBar.backgroundAlwaysDark = inverted
        moreButton.setInverted(inverted, false)
    }

    fun setCaption(originalItem: FeedItem?, text: CharSequence?) {
        // Retweet text is kept out of the caption, yet the comment box still follows whether any
        // text was passed in.
        captionView.text = if (originalItem?.isRetweetText ?: false) null else text
        showCommentBoxDecoration = text != null

        val section = section
        // A click listener is set only when the item, section and text are all present; otherwise
        // it is cleared so that a listener from an earlier binding cannot fire.
        if (originalItem != null && section != null && text != null) {
            captionView.setOnClickListener {
                SectionActions.performSectionAction(SectionNavParams(getActivity(), section, "layout_item"), ItemActions.OverflowArgs(originalItem, showDismiss = true))
            }
        } else {
            captionView.setOnClickListener(null)
        }
    }

    fun bind(section: Section, item: FeedItem, itemView: View) {
        this.item = item
        // The section must be stored before setCaption runs below, because setCaption reads this
        // field.
        this.section = section

        // Items with no social service name fall back to the "flipboard" config service.
        val serviceId = item.socialServiceName() ?: "flipboard"
        configService = FlipboardManager.instance.getConfigService(serviceId)

        val coreActionStates = coreActionsBar.coreActionStates

        coreActionStates.mode = ServiceKind.fromServiceId(ServiceIds.of(item) ?: "flipboard")

        coreActionStates.likeState.isVisible = item.isLikeableByUser(FlipboardManager.instance.getCurrentUser())
        coreActionStates.likeState.isEnabled = !section.isMagazineOrAuthor()
        // Like is marked active only for likeable items whose service is exactly "activity".
        coreActionStates.likeState.isActive = item.isLikeable && item.service == "activity"
        coreActionStates.commentState.isVisible = true
        coreActionStates.flipState.isVisible = item.canShareLink
        coreActionStates.flipState.isEnabled = !section.isMagazineOrAuthor()
        coreActionStates.mastodonBoostState.isVisible = item.canShareUrl()

        applyInvertedState()

        // This flag gates both the initial count update and observer registration in
        // onAttachedToWindow/onDetachedFromWindow.
        hasSocialActivity = item.socialActivityId != null || item.service == "flipboard"
        if (hasSocialActivity) {
            updateActionCounts(item)
        }

        val actionBarItem: FeedItem?
        actionBarItem = if (item.hasItemActionBarAttribution()) {
            attribution.visibility = View.VISIBLE
            val attributionItem = attribution.bindAttribution(section, item)
            // An image whose title equals the attribution text gets no caption, so the same text
            // is not shown twice.
            if (item.isImage && item.title == attributionItem?.text) {
                null
            } else {
                attributionItem
            }
        } else if (item.isStatus) {
            attribution.visibility = View.VISIBLE
            val result = attribution.bindStatus(section, item)
            // If bindStatus returns the item itself, no separate caption entry is used.
            if (item === result) {
                null
            } else {
                result
            }
        } else {
            // INVISIBLE keeps the attribution's space in the layout, unlike GONE.
            attribution.visibility = View.INVISIBLE
            null
        }

        // Only a caption entry that has text is linkified: its section links are reduced to valid
        // ones, links are coloured blue, and tapping one opens that section with source "layout".
        val validSectionLinks = actionBarItem?.text?.let { text ->
            text.linkifyText(
                actionBarItem.sectionLinks?.mapNotNull { it.toValidSectionLink() },
                context.getColorCompat(R.color.link_blue),
                null,
                false,
                section.remoteId,
            ) { s -> SectionActions.openValidSectionLink(context, s, "layout") }
        }
        setCaption(actionBarItem, validSectionLinks)

        // Each argument is a lambda, so the nav params and action info are built only when the
        // dispatcher asks for them.
        coreActionsBar.onCoreActionClick = (SectionActions.createActionDispatcher(
            { SectionNavParams(getActivity(), section, "layout") },
            { LikeInfo.Item(item, view = itemView) },
            { CommentInfo.Item(item, fromFeed = true) },
            { FlipInfo.ItemInfo(item, topicName = item.topicName) },
            { ShareInfo.Item(item) },
            { FlipInfo.ItemInfo(item, item.service, item.topicName) },
            { MastodonBoostInfo(item) },
        ))

        moreButton.setOnClickListener {
            // Hide and mute are left out of the overflow menu in EXTERNAL and MASTODON modes.
            val isExternalService = coreActionsBar.coreActionStates.mode == ServiceKind.EXTERNAL
                    || coreActionsBar.coreActionStates.mode == ServiceKind.MASTODON
            SectionActions.performSectionAction(
                SectionNavParams(getActivity(), section, "layout"),
                ItemActions.OverflowArgs(item, it, showHide = !isExternalService, showMute = !isExternalService),
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (hasSocialActivity) {
            val item = item
            if (item != null) {
                item.addObserver(actionObserver)
                // Counts are refreshed on attach because they may have changed while the view was
                // detached.
                updateActionCounts(item)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (hasSocialActivity) {
            // This uses the same flag as attach, so the observer is removed only if it was added.
            item?.removeObserver(actionObserver)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val metrics = resources.displayMetrics
        // The threshold is 300dp converted to pixels; at density 2 that is 600px, so a height spec
        // of 500px hides the caption even when it has text.
        val isTall = height > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, metrics)
                && captionView.text.isNotEmpty()
        captionView.visibility = if (isTall) View.VISIBLE else View.GONE
        showCommentBoxDecoration = isTall

        // Caption and comment box visibility are set before super.onMeasure so the children are
        // measured in their final state.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
