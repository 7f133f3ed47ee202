/*
 * Builds an app toolbar whose title, follow button, loading spinner and personalize button are
 * added as child views, chosen by the contentViews bit flags read from XML attributes.
 * Construction follows a fixed order: the theme is picked in themedContext, readStyleAttributes
 * fills the fields, and initialize then adds the views and colors them. All menu clicks go to one
 * internal dispatcher, which walks a list of listeners that callers add with
 * addMenuItemClickListener. populateMenu rebuilds the item-level social menu and keeps the like
 * icon in step with the FeedItem while the view is attached.
 */
package flipboard.gui.actionbar

import ui.ViewUtils
import util.LazyDelegate
import common.formatMenuTitle
import usage.UsageEventFactory
import ads.BriefingLauncher
import ads.BylineFormatter
import ads.ItemListUtils
import ads.getActivity
import ads.canSaveFeedImage
import reporting.ReportingHelper
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.google.android.gms.ads.MobileAds
import community.CommunityJoinButton
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.FollowLabels
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.CommentInfo
import flipboard.gui.section.FeedItemMenus
import flipboard.gui.section.FlipInfo
import flipboard.gui.section.LikeInfo
import flipboard.gui.section.SectionActions
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.ShareInfo
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.AppStorage
import flipboard.service.FlipboardManager
import flipboard.service.PrefsStore
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageSaver
import flipboard.util.Logger
import flipboard.util.SocialHelper

/**
 * The superclass gets a wrapped context whose theme depends only on the inverted attribute; the
 * inverted field below also turns on in dark mode.
 */
class FLToolbar(context: Context, attrs: AttributeSet) : Toolbar(themedContext(context, attrs, 0), attrs) {
    /**
     * Read only by the read-more click handler, which puts it in the launch intent as
     * "usage_partner_id".
     */
    private var senecaPartnerId: String? = null
    private var followButton: FollowButton? = null
    private var personalizeButton: ImageView? = null
    private var navView: TextView? = null
    private var titleView: FLTextView? = null
    private var loadingIndicator: FLBusyView? = null
    /** The view set in place of the title ([setCustomTitleView]); null when the plain title shows. */
    var customTitleView: View? = null
        private set
    private var homeEnabled = false
    private var showFlipboardLogo = false
    var inverted = false
    private var titleText: String? = null
    /**
     * Bit flags from the contentViews attribute that addToolbarViews decodes; zero adds no child
     * views.
     */
    private var contentViews = 0
    /**
     * Assigning repaints the bottom divider through updateDividerColor, so changes show right
     * away.
     */
    var dividerEnabled = false
        set(value) {
            field = value
            updateDividerColor()
        }
    /**
     * -1 marks the color as not yet chosen; refreshColors then swaps in the separator color for
     * the current inversion.
     */
    private var dividerColor = -1
    /**
     * -1 means no appearance was given, so addToolbarViews styles the title in code instead.
     */
    private var titleTextAppearance = -1
    private var dividerHeight = resources.getDimensionPixelSize(R.dimen.package_divider_height)
    private var dividerInsets = this.context.resources.getDimensionPixelSize(R.dimen.container_margin)
    /**
     * Resolved on first use, which happens only when a loading indicator is added.
     */
    private var busyViewSize by LazyDelegate { resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size) }
    /**
     * Listeners are kept newest first because addMenuItemClickListener inserts at index 0.
     */
    private val menuItemClickListeners = ArrayList<Toolbar.OnMenuItemClickListener>()
    /**
     * Asks each listener in order and stops at the first that returns true. The result is the last
     * answer it got, and false when the list is empty or no listener handles the item.
     */
    private val menuClickListener: Toolbar.OnMenuItemClickListener = Toolbar.OnMenuItemClickListener { item ->
        var handled = false
        for (listener in menuItemClickListeners) {
            handled = listener.onMenuItemClick(item)
            if (handled) {
                break
            }
        }
        handled
    }
    private val dividerPaint = Paint()

    //region Life Cycle

    init {
        // Must run before initialize, because addToolbarViews and refreshColors read the fields
        // this fills.
        readStyleAttributes(attrs)
        initialize()
    }

    /**
     * Installs the dispatcher, builds navigation and child views, applies colors, and then
     * registers the base handler for home, bug report and settings. Listeners added later sit in
     * front of it and are asked first.
     */
    fun initialize() {
        setOnMenuItemClickListener(menuClickListener)
        updateNavigation()
        addToolbarViews()
        refreshColors()
        // Every id other than the three listed returns false, so the dispatcher moves on to the
        // next listener.
        addMenuItemClickListener { item ->
            val handled = true
            when (item.itemId) {
                android.R.id.home -> getActivity().goBack()
                R.id.debug_report_bug -> getActivity().reportBug(null, null)
                R.id.debug_settings -> FLPreferenceActivity.openSettings(context)
                else -> return@addMenuItemClickListener false
            }

            handled
        }
    }

    fun isHomeEnabled(): Boolean = homeEnabled

    //endregion
    //region Configuration

    /** Shows [section]'s title as the toolbar's title. */
    fun bindSection(section: Section) {
        setTitle(section.title)
    }

    /**
     * Inflates the layout without attaching it and swaps it in for any earlier custom title, using
     * a wrap-width, full-height, centered layout.
     */
    fun setCustomTitleView(layoutResId: Int) {
        val customView = LayoutInflater.from(context).inflate(layoutResId, this, false)
        replaceCustomTitleView(customView, centeredLayoutParams)
    }

    /**
     * The earlier custom view is removed first, so at most one custom title is ever attached.
     */
    private fun replaceCustomTitleView(customView: View, layoutParams: ViewGroup.LayoutParams) {
        removeCustomTitleView()
        customTitleView = customView
        addView(customView, layoutParams)
    }

    private fun removeCustomTitleView() {
        val view = customTitleView
        if (view != null) {
            removeView(view)
        }
        customTitleView = null
    }

    /**
     * Stores the flags and rebuilds the back arrow and read-more view from them. A true
     * showFlipboardLogo also drops the like item and moves every item into the overflow.
     */
    fun configure(enableHomeAsUp: Boolean, showFlipboardLogo: Boolean, seneca_pid: String?) {
        homeEnabled = enableHomeAsUp
        this.showFlipboardLogo = showFlipboardLogo
        senecaPartnerId = seneca_pid
        updateNavigation()
    }

    /**
     * Has no effect unless flag 8 made a personalize button. A tap opens the customize presenter,
     * and its callback logs whether customizing started.
     */
    fun setupPersonalizeButton(section: Section) {
        val button = personalizeButton
        if (button != null) {
            button.setOnClickListener {
                BoardCustomizePresenter.show(button.getActivity(), section, UsageEvent.MethodEventData.cover, "layout_nav_bar") { started ->
                    ReportingHelper.logEvent(button.getActivity(), section, "layout_nav_bar", started)
                }
            }
            button.visibility = View.VISIBLE
        }
    }

    fun hidePersonalizeButton() {
        val button = personalizeButton
        if (button != null) {
            button.visibility = View.GONE
        }
    }

    fun setMenuItemTitle(resId: Int, title: String) {
        menu.findItem(resId)?.title = title
    }

    /**
     * Acts only when the visibility actually changes, so calling it again with the same value
     * leaves the icon alone.
     */
    fun setMenuItemVisibility(resId: Int, visible: Boolean) {
        val item = menu.findItem(resId)
        if (item != null && item.isVisible != visible) {
            item.isVisible = visible
            // tint the menu icon unless it's the tinted like icon in a checked state
            if (visible && (item.itemId != likeMenuId || !item.isChecked)) {
                val icon = item.icon
                if (icon != null) {
                    item.icon = ViewUtils.tintDrawable(icon, if (inverted) Color.WHITE else Color.BLACK)
                }
            }
        }
    }

    /**
     * The show-as-action mode is set even when the item is hidden, and the visibility step runs
     * after it, which may also tint.
     */
    fun setMenuItemState(resId: Int, visible: Boolean, showAsAction: Int) {
        val item = menu.findItem(resId)
        if (item != null) {
            item.setShowAsAction(showAsAction)
        }
        setMenuItemVisibility(resId, visible)
    }

    fun setFollowButtonVisibility(visibility: Int) {
        val button = followButton
        if (button != null) {
            button.visibility = visibility
        }
    }

    /**
     * Has no effect when the follow button was never added (flag 2 off, or the first-launch pref
     * set). Otherwise it binds the section and its remote id and shows the button.
     */
    fun setFollowButtonSection(section: Section, navFrom: String) {
        val button = followButton
        if (button != null) {
            button.setSection(section)
            button.setFeedId(section.remoteId)
            button.from = navFrom
            button.visibility = View.VISIBLE
        }
    }

    /**
     * Resolves the string and sends it through the CharSequence override below.
     */
    override fun setTitle(titleRes: Int) {
        title = resources.getString(titleRes)
    }

    /**
     * The title lives only in the custom titleView, so without flag 1 the text is dropped and
     * getTitle returns null.
     */
    override fun setTitle(title: CharSequence?) {
        titleView?.text = title
    }

    override fun getTitle(): CharSequence? = titleView?.text

    /**
     * Subtitles are not supported: this getter and the subtitle setters in this class do nothing.
     */
    override fun getSubtitle(): CharSequence? = null

    override fun setSubtitleTextAppearance(context: Context, resId: Int) {}

    override fun setTitleTextAppearance(context: Context, resId: Int) {}

    /**
     * Anything other than the internal dispatcher is ignored here, so callers have to use
     * addMenuItemClickListener.
     */
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // only the internal dispatcher is installed; other listeners go through addMenuItemClickListener
        if (listener === menuClickListener) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    //endregion
    //region State changing

    /**
     * Tints all the menu icons to their proper inverted color
     */
    fun tintMenuIcons() {
        // White on inverted toolbars and black otherwise, matching the navigation icon and the
        // read-more text.
        val color = if (inverted) Color.WHITE else Color.BLACK
        val menu = menu
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // tint the menu icon unless it's the tinted like icon in a checked state
            if (item.itemId != likeMenuId || !item.isChecked) {
                val icon = item.icon
                if (icon != null) {
                    item.icon = ViewUtils.tintDrawable(icon, color)
                }
            }
        }
        // The overflow icon is tinted too and set back, so the three-dot button matches the item
        // icons.
        var overflowIcon = overflowIcon
        if (overflowIcon != null) {
            overflowIcon = ViewUtils.tintDrawable(overflowIcon, color)
            overflowIcon.let(this::setOverflowIcon)
        }
    }

    override fun setSubtitleTextColor(color: Int) {}

    override fun setSubtitle(resId: Int) {}

    override fun setSubtitle(subtitle: CharSequence) {}

    /**
     * Pushes the current inversion to the follow button, title and personalize button. The divider
     * color is filled in only when it is still the -1 marker.
     */
    private fun refreshColors() {
        val followButton = followButton
        if (followButton != null) {
            followButton.setInverted(inverted)
        }
        val primaryTextColor = ViewUtils.getColor(context, if (inverted) R.color.white else R.color.true_black)
        if (titleView != null) {
            titleView!!.setTextColor(primaryTextColor)
        }
        if (personalizeButton != null) {
            ViewUtils.tintView(personalizeButton!!, primaryTextColor)
        }
        if (dividerColor == -1) {
            dividerColor = defaultDividerColor
        }
        // When the divider is off, the paint keeps its old color until the dividerEnabled setter
        // runs.
        if (dividerEnabled) {
            updateDividerColor()
        }
    }

    private val defaultDividerColor: Int
        get() = ViewUtils.getColor(context, if (inverted) R.color.separator_inverted else R.color.separator)

    /**
     * Rebuilds the back arrow and the read-more view from homeEnabled, showFlipboardLogo and
     * inverted as they are now. It runs from initialize and again from configure.
     */
    private fun updateNavigation() {
        if (isHomeEnabled()) {
            val appearance = if (inverted) Color.WHITE else Color.BLACK
            val navIcon = ViewUtils.getDrawable(context, R.drawable.ic_arrow_back)
            ViewUtils.tintDrawable(navIcon, appearance).let(this::setNavigationIcon)
            setNavigationContentDescription(R.string.back_button)
            setNavigationOnClickListener { getActivity().goBack() }
        } else {
            // Disabling home clears the icon but leaves any earlier navigation click listener set.
            navigationIcon = null
        }
        if (showFlipboardLogo) {
            // The read-more view takes the custom title slot, replacing any view from
            // setCustomTitleView.
            val readMore = LayoutInflater.from(context).inflate(R.layout.toolbar_up_to_flipboard, this, false)
            val readMoreText: TextView = readMore.findViewById<FLTextView>(R.id.toolbar_up_text)
            readMoreText.text = BylineFormatter.readMoreText(context)
            val textColor = if (inverted) Color.WHITE else Color.BLACK
            readMoreText.setTextColor(textColor)
            readMore.setOnClickListener {
                // In the Boxer app a tap opens the briefing and closes this activity with a pop
                // animation. Otherwise it launches an intent that carries the partner id.
                if (FlipboardManager.instance.isBoxerApp) {
                    BriefingLauncher.openBriefing(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
                    getActivity().overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end)
                    getActivity().finish()
                } else {
                    val intent = getActivity().createIntent("single_item_back")
                    intent.putExtra("usage_partner_id", senecaPartnerId)
                    getActivity().launch(intent)
                }
            }
            replaceCustomTitleView(readMore, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // Removes the like item and sends the rest to the overflow. The menu is usually still
            // empty during construction, so populateMenu does this again after rebuilding.
            clearMenuActions()
        } else {
            logo = null
        }
    }

    /**
     * Every inflated menu is tinted at once, so items added later by updateDfpDebugMenu match the
     * rest.
     */
    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        tintMenuIcons()
    }

    //endregion
    //region Drawing

    override fun dispatchDraw(canvas: Canvas) {
        // The divider is drawn over the children, along the bottom edge inside the padding, inset
        // by dividerInsets on each side.
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            // Example: height 56, paddingBottom 0 and dividerHeight 1 give a top of 55, and with
            // width 360, inset 16 and no scroll the rect runs from 16 to 344 across and 55 to 56
            // down.
            val bottomSeparatorTop = (scrollY + height - paddingBottom - dividerHeight).toFloat()
            val left = (scrollX + dividerInsets).toFloat()
            val right = (width + scrollX - dividerInsets).toFloat()
            canvas.drawRect(left, bottomSeparatorTop, right, bottomSeparatorTop + dividerHeight, dividerPaint)
        }
    }

    //endregion
    //region Private

    fun getLikeIcon(service: ConfigService, isLiked: Boolean): Drawable {
        val iconColor = if (isLiked) {
            ViewUtils.getColor(context, android.R.color.transparent)
        } else {
            if (inverted) Color.WHITE else Color.BLACK
        }
        val likeIcon = ViewUtils.getDrawable(context, ItemListUtils.likeIconRes(service, isLiked))
        return ViewUtils.tintDrawable(likeIcon, iconColor)
    }

    /**
     * The like item is removed before the loop, so the loop covers only the items that remain.
     */
    private fun clearMenuActions() {
        val menu = menu
        menu.removeItem(likeMenuId)
        for (i in 0 until menu.size()) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    private fun updateDividerColor() {
        // Invalidates so dispatchDraw repaints the divider with the new color.
        dividerPaint.color = dividerColor
        invalidate()
    }

    /**
     * Each attribute falls back to the field's current value, so missing attributes keep the
     * initializers. The title is replaced only when the attribute is present.
     */
    private fun readStyleAttributes(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, 0, 0)
        homeEnabled = array.getBoolean(R.styleable.FLToolbar_homeEnabled, homeEnabled)
        showFlipboardLogo = array.getBoolean(R.styleable.FLToolbar_showFlipboardLogo, showFlipboardLogo)
        // Dark mode forces inversion whatever the attribute says.
        inverted = ViewUtils.isDarkMode(context) || array.getBoolean(R.styleable.FLToolbar_inverted, inverted)
        val title = array.getString(R.styleable.FLToolbar_titleText)
        if (title != null) {
            titleText = title
        }
        contentViews = array.getInt(R.styleable.FLToolbar_contentViews, contentViews)
        dividerEnabled = array.getBoolean(R.styleable.FLToolbar_dividerEnabled, dividerEnabled)
        dividerColor = array.getColor(R.styleable.FLToolbar_dividerColor, dividerColor)
        dividerInsets = array.getDimensionPixelSize(R.styleable.FLToolbar_dividerInsets, dividerInsets)
        titleTextAppearance = array.getResourceId(R.styleable.FLToolbar_titleTextAppearance, titleTextAppearance)
        array.recycle()
    }

    /**
     * Example: contentViews 5 (1 + 4) adds the loading spinner and the title but no follow or
     * personalize button.
     */
    private fun addToolbarViews() {
        // contentViews bit flags: 1 title, 2 follow button, 4 loading indicator, 8 personalize button
        val hasFollowButton = contentViews and 2 == 2
        val hasTitleText = contentViews and 1 == 1
        val hasLoadingIndicator = contentViews and 4 == 4
        val hasPersonalizeButton = contentViews and 8 == 8
        val contentInsetStart = contentInsetStart
        if (hasFollowButton) {
            // The follow button is not created while the first-launch pref is set, so followButton
            // stays null and the follow setters do nothing.
            if (!FlipboardManager.instance.isFirstLaunchPref) {
                val followButton = FollowButton(getActivity())
                followButton.setInverted(inverted)
                val followLayoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END or Gravity.CENTER_VERTICAL)
                followLayoutParams.marginEnd = resources.getDimensionPixelSize(R.dimen.spacing_12)
                addView(followButton, followLayoutParams)
                this.followButton = followButton
            }
        }
        if (hasLoadingIndicator) {
            val loadingIndicator = FLBusyView(getActivity())
            // Hidden at first; callers reach it through getLoadingIndicator and show it
            // themselves.
            loadingIndicator.visibility = View.GONE
            loadingIndicator.id = R.id.loading_indicator_spinner
            val layoutParams = Toolbar.LayoutParams(busyViewSize, busyViewSize, Gravity.START or Gravity.CENTER_VERTICAL)
            // The start content inset is used as the top and bottom margin to pad the spinner
            // vertically.
            layoutParams.setMargins(0, contentInsetStart, 0, contentInsetStart)
            addView(loadingIndicator, layoutParams)
            this.loadingIndicator = loadingIndicator
        }
        if (hasTitleText) {
            val titleView = FLTextView(context)
            // A title appearance from XML replaces all of the styling set in code below.
            if (titleTextAppearance != -1) {
                TextViewCompat.setTextAppearance(titleView, titleTextAppearance)
            } else {
                titleView.setTextColor(ViewUtils.getColor(context, if (inverted) R.color.white else R.color.true_black))

                titleView.setTextSizeWithUnit(0, resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar))
                titleView.maxLines = 2
                // The custom font is not loaded in the layout editor preview.
                if (!isInEditMode) {
                    titleView.typeface = ResourcesCompat.getFont(context, com.flipboard.ui.core.R.font.fakt_flipboard_medium)
                }
                // Text shrinks from the full title size down to the minimum in steps of 1, with
                // unit 0 being pixels, and at most two lines.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleView, resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar_min),
                    resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar), 1, 0)
            }
            val layoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            addView(titleView, layoutParams)
            this.titleView = titleView
            // Runs after titleView is assigned, because setTitle writes only to that view.
            title = titleText
        }
        if (hasPersonalizeButton) {
            val button = LayoutInflater.from(context).inflate(R.layout.personalize_button, this, false) as ImageView
            personalizeButton = button
            val layoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.CENTER_VERTICAL)
            addView(button, layoutParams)
        }
    }

    /**
     * True only when flag 4 added the spinner during construction.
     */
    private fun hasLoadingIndicator() = loadingIndicator != null

    /**
     * Inserting at the front means the newest listener is asked first and can claim an id before
     * older ones.
     */
    fun addMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        menuItemClickListeners.add(0, listener)
    }

    /**
     * Updates the like item's icon whenever the item's commentary changes, using the icon set for
     * the given service.
     */
    private inner class CommentaryObserver(private val service: ConfigService) : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            val menuItem = menu.findItem(likeMenuId)
            if (menuItem != null) {
                menuItem.icon = getLikeIcon(service, item.isLiked())
            }
        }
    }

    /**
     * Listens for the view attached to the window then registers to receive changes to the FeedItem's like state
     */
    private class AttachStateListener(val item: FeedItem, val commentaryObserver: CommentaryObserver) : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            item.addObserver(commentaryObserver)
        }

        override fun onViewDetachedFromWindow(v: View) {
            item.removeObserver(commentaryObserver)
        }
    }

    //endregion
    //region Public

    fun populateMenu(section: Section, feedItem: FeedItem, allowCommentButton: Boolean, rootItem: FeedItem, navFrom: String, showTuningOptions: Boolean) {
        val configService = FlipboardManager.instance.getConfigService("flipboard")
        val commentaryObserver = CommentaryObserver(configService)
        val menu = menu
        menu.clear()
        val inflater = getActivity().menuInflater
        inflater.inflate(R.menu.social_actions, menu)
        // Share needs canShareLink; flip, further down, checks the same flag.
        if (!rootItem.canShareLink) {
            menu.removeItem(menuShareSystemId)
        }

        val itemIsLikeable = rootItem.isLikeableByUser(FlipboardManager.instance.currentUser)
        if (itemIsLikeable) {
            val liked = rootItem.isLiked()
            menu.findItem(likeMenuId).setTitle(formatMenuTitle(FollowLabels.label(getActivity(), configService)))
                .setIcon(getLikeIcon(configService, liked)).setChecked(liked)
            // A new attach listener is added on every call in which the item is likeable.
            addOnAttachStateChangeListener(AttachStateListener(rootItem, commentaryObserver))
        } else {
            menu.removeItem(likeMenuId)
        }

        // The comment check uses feedItem's primary item, while the other checks use rootItem.
        if (feedItem.primaryItem.canReply && allowCommentButton) {
            menu.findItem(menuCommentId).icon = ItemListUtils.commentIcon(configService)
        } else {
            menu.removeItem(menuCommentId)
        }
        if (rootItem.canShareLink) {
            menu.findItem(menuFlipId).setTitle(formatMenuTitle(resources.getString(R.string.flip_button)))
        } else {
            menu.removeItem(menuFlipId)
        }
        if (!rootItem.canSaveFeedImage()) {
            menu.removeItem(menuSaveImageId)
        }
        val urls = rootItem.urls
        // The first entry of urls wins, with sourceURL as the fallback. Null or blank removes View
        // on web.
        val url = urls?.firstOrNull() ?: rootItem.sourceURL
        if (url == null || url.isBlank()) {
            menu.removeItem(menuViewOnWebId)
        }

        // Mark unread stays only when the item can be read, can be unread and is read right now.
        if (!rootItem.canRead || !rootItem.canUnread || !rootItem.isRead) {
            menu.removeItem(menuMarkUnreadId)
        }

        if (!showTuningOptions) {
            menu.removeItem(menuReportId)
        }
        // Show less stays when tuning is on and either the item can be muted or the topic locale
        // matches and the section topic is mutable. Example: tuning on, canMute false, locale
        // match and mutable section keep it.
        if (!showTuningOptions || !rootItem.canMute && (!FlipboardManager.instance.isTopicLocaleMatch || !section.isTopicMutable)) {
            menu.removeItem(menuShowLessLikeThisId)
        }
        // Adds the ad debug item before the listener below, so that item's listener sits behind
        // this one and is reached because this one returns false for it.
        updateDfpDebugMenu(section)
        addMenuItemClickListener { menuItem ->
            val usageEvent: UsageEvent
            var handled = false
            when {
                menuItem.itemId == menuShareSystemId -> {
                    SectionActions.performShare(SectionNavParams(getActivity(), section, navFrom),
                        ShareInfo.Item(rootItem))
                    handled = true
                }
                menuItem.itemId == likeMenuId -> {
                    SectionActions.performLike(SectionNavParams(getActivity(), section, navFrom),
                        LikeInfo.Item(rootItem, view = this@FLToolbar))
                    handled = true
                }
                menuItem.itemId == menuCommentId -> {
                    // Comment and flip pass fixed nav strings rather than navFrom.
                    SectionActions.performComment(SectionNavParams(getActivity(), section, "detail_button"),
                        CommentInfo.Item(feedItem))
                    handled = true
                }
                menuItem.itemId == menuFlipId -> {
                    SectionActions.openFlip(SectionNavParams(getActivity(), section, "detail"),
                        FlipInfo.ItemInfo(rootItem, topicName = rootItem.topicName))
                    handled = true
                }
                menuItem.itemId == menuSaveImageId -> {
                    ImageSaver.save(getActivity(), rootItem, section)
                    handled = true
                }
                menuItem.itemId == menuViewOnWebId -> {
                    SocialHelper.openSourceUrl(getActivity(), rootItem)
                    usageEvent = UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, rootItem,
                        rootItem.service)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    usageEvent.submit()
                    handled = true
                }
                menuItem.itemId == menuShowLessLikeThisId -> {
                    val reason = FeedItemMenus.buildReasonText(getActivity(), rootItem, section, navFrom)
                    FeedItemMenus.showLessSheet(getActivity(), rootItem, section, reason, navFrom)
                    handled = true
                }
                menuItem.itemId == menuReportId -> {
                    FeedItemMenus.showReportSheet(getActivity(), rootItem, section, navFrom)
                    handled = true
                }
                menuItem.itemId == menuMarkUnreadId -> {
                    // The local flag changes before storage is asked. The callback only logs, so a
                    // failed call leaves the item marked unread here.
                    rootItem.isRead = false
                    val callback = object : AppStorage.SectionCallback<Map<String, Any>> {
                        override fun onResult(result: Map<String, Any>) {
                            val log = Logger.main
                            if (log.isEnabled) {
                                Log.i(Logger.tag, "successfully mark unread item: " + rootItem.id)
                            }
                        }

                        override fun onError(message: String) {
                            val log = Logger.main
                            if (log.isEnabled) {
                                Log.w(Logger.tag, "failed to mark unread item: " + rootItem.id)
                            }
                        }
                    }
                    with(FlipboardManager.instance) {
                        this.appStorage.markUnread(currentUser, section.remoteId, listOf(rootItem), callback)
                    }
                    handled = true
                }
            }
            handled
        }
        // Tints the newly inflated icons, skipping the like item when checked so its liked icon
        // keeps its color.
        tintMenuIcons()

        // With the logo mode on, this rebuilt menu is flattened into the overflow again and loses
        // the like item.
        if (showFlipboardLogo) {
            clearMenuActions()
        }
    }

    /**
     * The join button is created once; later calls just show it again. On phones it sits at the
     * end, otherwise at the start.
     */
    fun showNavView(section: Section, navFrom: String) {
        if (navView == null) {
            navView = CommunityJoinButton(getActivity(), section, navFrom).getButton()
            val navViewParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                if (FlipboardManager.instance.isPhone) {
                    Gravity.END or Gravity.CENTER_VERTICAL
                } else Gravity.START or Gravity.CENTER_VERTICAL)
            addView(navView, navViewParams)
        }
        if (navView != null) {
            navView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Add a DFP debug menu to the toolbar that lets us inspect banner/interstitial ads.
     */
    fun updateDfpDebugMenu(section: Section?) {
        // Returns early when the section has no ad unit id or the debug pref is off, so nothing is
        // inflated or registered.
        val gamAdUnitId = section?.meta?.adHints?.gamAdUnit?.unit_id ?: return // no ads for this topic/section
        if (!PrefsStore.prefs.getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)) return // pref is off
        // Adds to the current menu rather than replacing it, and each call adds another listener.
        inflateMenu(R.menu.dfp_debug_menu)
        addMenuItemClickListener { item ->
            if (item.itemId == R.id.dfp_debug_menu) {
                MobileAds.initialize(getActivity())
                MobileAds.openDebugMenu(getActivity(), gamAdUnitId)
                true
            } else {
                false
            }
        }
    }

    fun resetTitleStyle() {
        val titleView = titleView
        if (titleView != null) {
            // Type 0 turns autosizing off, undoing the uniform autosize set in addToolbarViews.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView, 0)
        }
    }

    /**
     * Throws when flag 4 was not set, so callers must only use it on toolbars built with the
     * spinner.
     */
    fun getLoadingIndicator(): FLBusyView? {
        if (!hasLoadingIndicator()) {
            throw RuntimeException("No FLBusyView in this FLToolbar")
        }
        return loadingIndicator
    }

    /**
     * Prefers the built-in title view and falls back to the custom one; null when neither exists.
     */
    fun getTitleView(): View? = titleView ?: customTitleView

    fun hideNavView() {
        navView?.visibility = View.GONE
    }

    //endregion

    companion object {
        val likeMenuId = R.id.menu_like
        private val menuCommentId = R.id.menu_comment
        private val menuShareSystemId = R.id.menu_share_system
        private val menuFlipId = R.id.menu_flip
        /**
         * Exposed as a static field for Java callers.
         */
        @JvmField
        val menuSaveImageId = R.id.menu_save_image
        private val menuViewOnWebId = R.id.menu_view_on_web
        private val menuShowLessLikeThisId = R.id.menu_show_less_like_this
        private val menuReportId = R.id.menu_report
        private val menuMarkUnreadId = R.id.menu_mark_unread
        /**
         * Used by setCustomTitleView: wrap width, full parent height, centered.
         */
        private val centeredLayoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)

        /**
         * Reads only the inverted attribute, with defStyle as the default style attribute, and
         * returns a wrapper with the inverted or regular toolbar style.
         */
        private fun themedContext(context: Context, attrs: AttributeSet, defStyle: Int): Context {
            val array = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyle, 0)
            val inverted = array.getBoolean(R.styleable.FLToolbar_inverted, false)
            array.recycle()
            val theme = if (inverted) R.style.FLToolbar_Inverted else R.style.FLToolbar_Regular
            return ContextThemeWrapper(context, theme)
        }
    }
}
