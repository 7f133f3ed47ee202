/*
 * Implements a feed toolbar that inflates its own layout, keeps references to its child views, and
 * positions them by hand. onMeasure gives the back button and the buttons container their widths
 * first, and the title or the Flipboard button gets the rest. onLayout puts the back button at the
 * start edge and the buttons container at the end edge. It then fills the middle with either the
 * Flipboard button or a centred title that is kept clear of the buttons. bindSection picks between
 * those two modes and fills in the header, then updateFollowAndPersonalizeButtons decides which
 * actions show. onInviteClicked fetches a deep link in the background and opens it on the main
 * thread.
 */
package feed.packages

import ads.BylineFormatter
import ads.ItemListUtils
import ads.getActivity
import ads.withTopicHeading
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import model.BranchReferralProperties
import com.flipboard.data.models.ValidSectionLink
import ui.ColorFilters
import util.VersionComparator
import flipboard.core.R
import flipboard.gui.AdItemViewBase
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.model.Image
import flipboard.service.Account
import android.app.Application
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.util.ImageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.ViewUtils.getThemeColor
import theme.isLightTheme
import kotlin.math.max
import kotlin.math.min

/** The action bar for a feed. */
class FeedActionBar(context: Context) : AdItemViewBase(context) {

    /**
     * Public child views, each assigned once in init by looking up its id in the inflated layout.
     */
    val backButton: View
    val sectionTitleView: View
    val shareButton: View
    val personalizeButton: View
    val inviteButton: View
    val followButton: FollowButton
    val overflowButton: View
    val flipComposeButton: View
    val flipButton: ImageView
    val flipboardButton: View

    /**
     * Private views that only bindSection and the layout passes change, by swapping text, image
     * and visibility.
     */
    private val headerTitle: TextView
    private val headerTitleImage: FLMediaView
    private val buttonsContainer: View


    init {
        // Inflating into this view must happen first, because every findViewById call below looks
        // up a child of this layout.
        LayoutInflater.from(context).inflate(R.layout.package_action_bar_ngl, this)
        // Width matches the parent and height is fixed to the action bar dimension.
        layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.package_action_bar_height))
        setBackgroundColor(getThemeColor(context, R.attr.backgroundDefault))

        backButton = findViewById(R.id.package_action_bar_back_button)
        flipboardButton = findViewById(R.id.package_action_bar_flipboard_button)
        // Sets the label and text colour of the Flipboard button's inner text view.
        flipboardButton.findViewById<TextView>(R.id.toolbar_up_text).apply {
            text = BylineFormatter.readMoreText(this.context)
            setTextColor(getThemeColor(this.context, R.attr.textPrimary))
        }

        sectionTitleView = findViewById(R.id.package_action_bar_title)
        // Tints the drop arrow next to the title with the theme's primary text colour.
        sectionTitleView.findViewById<ImageView>(R.id.header_drop_arrow).apply {
            setColorFilter(ColorFilters.fromColor(getThemeColor(sectionTitleView.context, R.attr.textPrimary)))
        }
        headerTitle = findViewById(R.id.header_title)
        headerTitleImage = findViewById(R.id.header_title_image)

        buttonsContainer = findViewById(R.id.package_action_bar_buttons_container)

        personalizeButton = findViewById(R.id.package_action_bar_personalize_button)
        inviteButton = findViewById(R.id.package_action_bar_invite_button)
        shareButton = findViewById(R.id.package_action_bar_share_button)
        flipButton = findViewById(R.id.package_action_bar_flip_button)
        flipComposeButton = findViewById(R.id.package_action_bar_flip_compose_button)
        followButton = findViewById(R.id.package_action_bar_follow_button)
        overflowButton = findViewById(R.id.package_action_bar_overflow_button)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingStart = paddingLeft
        val paddingTop = paddingTop
        // The edges are relative to this view, so the width is right minus left, less the right
        // padding.
        val maxRight = right - left - paddingRight
        val maxBottom = bottom - top - paddingBottom
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL

        // In RTL the start edge is the right side, so the back button is anchored at maxRight.
        val backButtonX = if (isRtl) maxRight else paddingStart
        ChildLayouts.layoutFromStart(
                backButton, backButtonX, paddingTop, maxBottom, Gravity.CENTER_VERTICAL, isRtl)
        val buttonsX = if (isRtl) paddingStart else maxRight
        // The value returned by layoutFromEnd is stepped inward from buttonsX, subtracted in LTR
        // and added in RTL. accX then marks the inner side of the buttons container.
        var accX = buttonsX + (if (isRtl) 1 else -1) * ChildLayouts.layoutFromEnd(
                buttonsContainer, buttonsX, paddingTop, maxBottom, Gravity.CENTER_VERTICAL, isRtl)

        // The Flipboard button takes the whole padded width; bindSection hides the buttons
        // container and title in this mode.
        if (flipboardButton.visibility == View.VISIBLE) {
            ChildLayouts.layoutFill(flipboardButton, paddingStart, paddingTop, maxRight, maxBottom)
        } else {
            // Center the title, but keep it clear of the buttons container
            val centerPadding = (maxRight - paddingStart - ChildLayouts.getMeasuredWidthWithMargins(sectionTitleView)) / 2
            accX = if (isRtl) max(accX, paddingStart + centerPadding) else min(accX, maxRight - centerPadding)
            ChildLayouts.layoutFromEnd(sectionTitleView, accX, paddingTop, maxBottom, Gravity.CENTER_VERTICAL, isRtl)
        }
    }

    /**
     * The back button and the buttons container are measured first, because their widths are
     * needed below.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureView(backButton, widthMeasureSpec, heightMeasureSpec)
        measureView(buttonsContainer, widthMeasureSpec, heightMeasureSpec)

        // This combined width is passed as the used width, so the title and the Flipboard button
        // are measured against what is left.
        var horizontalSpace = ChildLayouts.getMeasuredWidthWithMargins(backButton) + ChildLayouts.getMeasuredWidthWithMargins(buttonsContainer)

        measureChildWithMargins(flipboardButton, widthMeasureSpec, horizontalSpace, heightMeasureSpec, 0)
        measureChildWithMargins(sectionTitleView, widthMeasureSpec, horizontalSpace, heightMeasureSpec, 0)

        // Reports the spec sizes directly, whatever size the children turn out to be.
        setMeasuredDimension(
                View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.getSize(heightMeasureSpec))
    }

    /**
     * Passes the navigation source to the follow button.
     */
    fun setNavFrom(from: String) {
        followButton.from = from
    }

    fun bindSection(section: Section, parent: Section?, subsections: List<ValidSectionLink>?, hideActionsAndShowFlipboardButton: Boolean) {
        // When a parent is given, it supplies the logo, the flip-section check and the action
        // buttons. The child section only affects the title text.
        val sectionForHeader = parent ?: section

        if (hideActionsAndShowFlipboardButton) {
            buttonsContainer.visibility = View.GONE
            sectionTitleView.visibility = View.GONE
            flipboardButton.visibility = View.VISIBLE
        } else {
            buttonsContainer.visibility = View.VISIBLE
            sectionTitleView.visibility = View.VISIBLE
            flipboardButton.visibility = View.GONE

            val isLightTheme = isLightTheme(context)
            // Picks the light or dark masthead logo to match the current theme.
            val mastheadLogo: Image? = if (isLightTheme) {
                sectionForHeader.meta.mastheadLogoLight
            } else {
                sectionForHeader.meta.mastheadLogoDark
            }
            // A logo with a valid URL replaces the text title completely.
            if (mastheadLogo != null && mastheadLogo.hasValidUrl()) {
                headerTitle.visibility = View.GONE
                headerTitleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                ImageManager.newRequestBuilder(headerTitleImage.context)
                        .fitCenter()
                        .withImage(mastheadLogo)
                        .intoMediaView(headerTitleImage)
                headerTitleImage.visibility = View.VISIBLE
            } else {
                // Subsection titles need both parent and subsections; otherwise the section's own
                // title is used, with a topic heading for topics.
                headerTitle.text = if (parent != null && subsections != null) {
                    // Subsection view.
                    var title = parent.title
                    // Find contextual title of this section, if available
                    val contextualTitle = subsections.find { it.remoteId == section.remoteId }?.title

                    if (contextualTitle != null && contextualTitle != title) {
                        // For example, parent "News" with contextual title "Tech" gives "News:"
                        // and "Tech" on two lines. An identical title is not repeated.
                        title += ":" + '\n' + contextualTitle
                    }
                    // Whether the heading is added depends on the parent being a topic, not on the
                    // subsection.
                    if (parent.isTopic) title?.withTopicHeading() else title
                } else if (section.isTopic) {
                    section.title?.withTopicHeading()
                } else {
                    section.title
                }
                headerTitle.setTextColor(getThemeColor(headerTitle.context, R.attr.textPrimary))
                headerTitle.visibility = View.VISIBLE
                headerTitleImage.visibility = View.GONE
            }

            // Flip sections show share and flip. Other sections show only the compose button, and
            // only when the current user can follow.
            if (sectionForHeader.isFlipSection) {
                shareButton.visibility = View.VISIBLE
                flipButton.visibility = View.VISIBLE
                flipComposeButton.visibility = View.GONE
            } else {
                shareButton.visibility = View.GONE
                flipButton.visibility = View.GONE
                val currentUser = FlipboardManager.instance.currentUser
                val showFlipCompose = sectionForHeader.canUserFollow(currentUser)
                flipComposeButton.visibility = if (showFlipCompose) View.VISIBLE else View.GONE
            }

            updateFollowAndPersonalizeButtons(sectionForHeader)
        }
    }

    /**
     * Also public, so it can recompute the buttons without a full rebind. A flip section hides all
     * three buttons.
     */
    fun updateFollowAndPersonalizeButtons(section: Section) {
        if (section.isFlipSection) {
            followButton.visibility = View.GONE
            personalizeButton.visibility = View.GONE
            inviteButton.visibility = View.GONE
        } else {
            val flipboard = FlipboardManager.instance
            val currentUser = flipboard.currentUser
            val isGuest = !flipboard.currentUser.isLoggedIn
            val showInviteButton = isGuest && section.isTopic && section.hasBranchLink()
            val account = currentUser.findAccount("flipboard")
            val sectionTitle = section.title
            // The invite button requires a guest user, a topic with a Branch link and a
            // "flipboard" account. It also needs a non-null title, a non-Boxer app and a config
            // minimum version that "4.3.28" meets.
            val showInviteButton2 =
                    !flipboard.isBoxerApp &&
                            VersionComparator.isAtLeast("4.3.28", AppSettings.getConfig().enableBranchSdkMinAppVersion) &&
                            showInviteButton &&
                            section.isTopic &&
                            account != null &&
                            sectionTitle != null
            // Follow is shown only when invite is not, so the two are never visible together.
            val canFollowOrNew = !showInviteButton2 && section.canUserAddItems(currentUser) && !flipboard.currentUser.isPersonalizable
            followButton.visibility = if (canFollowOrNew) View.VISIBLE else View.GONE
            inviteButton.visibility = if (showInviteButton2) View.VISIBLE else View.GONE

            if (canFollowOrNew) {
                // Prefers the current user's own Section with this remoteId and falls back to the
                // one passed in.
                val sectionInstance = currentUser.findSection(section.remoteId) ?: section
                followButton.setSection(sectionInstance)
                followButton.setFeedId(sectionInstance.remoteId)
                personalizeButton.visibility = View.GONE
            } else {
                // && binds tighter than ||: personalize shows for any topic, or for a public
                // section that is not an empty board.
                val showPersonalize = section.isTopic || section.isPublic && !section.isEmptyBoard
                personalizeButton.visibility = if (showPersonalize) View.VISIBLE else View.GONE

                // The listener is attached only when invite is shown. The checks let the non-null
                // title and account be captured.
                if (showInviteButton2 && sectionTitle != null && account != null) {
                    inviteButton.setOnClickListener { onInviteClicked(section, sectionTitle, account, currentUser, it) }
                }
            }
        }
    }

    /**
     * Shows the loading dialog, then collects the deep-link flow on the IO dispatcher in
     * GlobalScope. collectLatest cancels the work for an earlier intent when a newer one arrives.
     */
    private fun onInviteClicked(section: Section, sectionTitle: String, account: Account, currentUser: User, view: View) {
        getActivity().loadingDialog.show()
        GlobalScope.launch(Dispatchers.IO) {
            // The remote id has its auth part stripped, fromUser falls back to the account's own
            // service, and a missing name becomes an empty string.
            FlipboardManager.instance.branchProvider!!.getBranchDeepLink(
                context,
                BranchReferralProperties(
                    remoteId = ItemListUtils.getAuthStrippedRemoteId(section.remoteId),
                    sectionTitle = sectionTitle,
                    fromUser = account.userService?.service ?: account.service,
                    fromUserId = currentUser.uid,
                    fromUserName = account.name.orEmpty(),
                    fromUserImage = account.profileImage,
                    desktopUrl = section.meta.sourceURL
                )
            ).collectLatest { intent ->
                withContext(Dispatchers.Main) {
                    // Switches to Main because starting the activity and hiding the loading dialog
                    // are UI operations.
                    context.startActivity(intent)
                    getActivity().hideLoading()
                }
            }
        }
    }
}
