/*
 * Inflates a profile header layout and fills it either from the current user's account through
 * bindAccount or from a Section through bindSection, showing a loaded avatar image or a generated
 * placeholder. onMeasure stacks the avatar, name, username-and-followers row and bio, and derives
 * collapseOffset and minAvatarScale. onLayout places the children top-down and computes
 * avatarOffsetX and avatarOffsetY, the distance from the avatar to the placeholder slot in the
 * collapsed band. While the view is attached to a parent AppBarLayout, the inner listener uses
 * these values on each offset change to keep the card in place, shrink the avatar and slide it
 * toward that slot.
 */
package flipboard.gui.board

import ui.ViewUtils

import utils.lerp

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import ads.BylineFormatter

import com.google.android.material.appbar.AppBarLayout

import flipboard.core.R
import flipboard.gui.AdItemViewBase
import flipboard.gui.BadgeIconView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AuthorTextBuilder
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * A custom View used for displaying the profile header information.
 */
class ProfileHeaderView(
    context: Context,
    attrs: AttributeSet
) : AdItemViewBase(context, attrs) {

    private val avatarPlaceholderDelegate = bindView<View>(R.id.profile_header_avatar_placeholder)
    private val avatarImageDelegate = bindView<ImageView>(R.id.profile_header_avatar)
    private val avatarBadgeDelegate = bindView<BadgeIconView>(R.id.profile_header_avatar_badge)
    private val cardViewDelegate = bindView<View>(R.id.profile_header_card)
    private val nameTextDelegate = bindView<TextView>(R.id.profile_header_name)
    private val usernameAndFollowersDelegate = bindView<View>(R.id.profile_header_username_and_followers_count)
    private val usernameTextDelegate = bindView<TextView>(R.id.profile_header_username)
    private val followersSeparatorDelegate = bindView<View>(R.id.profile_header_followers_count_separator)
    private val followersCountDelegate = bindView<TextView>(R.id.profile_header_followers_count)
    private val bioTextDelegate = bindView<TextView>(R.id.profile_header_bio)

    /**
     * Each dimension is a Lazy, read through the getters below, so its resource value is resolved
     * on first use and then reused.
     */
    private val avatarSizeDimen: Lazy<Int> = bindDimen(R.dimen.profile_avatar_size)
    private val buttonsIconSizeDimen: Lazy<Int> = bindDimen(R.dimen.home_carousel_header_profile_icon_size)
    private val verifiedIconPaddingDimen: Lazy<Int> = bindDimen(R.dimen.item_space_very_small)

    private val avatarImageViewPlaceholder: View by avatarPlaceholderDelegate
    private val avatarImageView: ImageView by avatarImageDelegate
    private val avatarBadgeImageView: BadgeIconView by avatarBadgeDelegate
    private val cardView: View by cardViewDelegate
    private val nameTextView: TextView by nameTextDelegate
    private val usernameAndFollowersCountLayout: View by usernameAndFollowersDelegate
    private val usernameTextView: TextView by usernameTextDelegate
    private val followersCountSeparatorView: View by followersSeparatorDelegate
    private val followersCountTextView: TextView by followersCountDelegate
    private val bioTextView: TextView by bioTextDelegate

    private val profileAvatarSize: Int get() = avatarSizeDimen.value
    private val profileButtonsIconSize: Int get() = buttonsIconSizeDimen.value
    private val verifiedIconPadding: Int get() = verifiedIconPaddingDimen.value

    /**
     * One listener instance is kept so that onDetachedFromWindow removes the same object that
     * onAttachedToWindow added.
     */
    private val offsetListener = AvatarOffsetListener()
    /**
     * Set in onMeasure to minimumHeight minus the measured height, so it is negative when the
     * header is taller than its minimum: minimum 56 and measured 256 give -200.
     */
    private var collapseOffset = 0f
    /**
     * These are set in onLayout and are the full translation the avatar reaches when the collapse
     * ratio is 1.
     */
    private var avatarOffsetX = 0
    private var avatarOffsetY = 0
    /**
     * This is the scale of the avatar when fully collapsed, and it stays 1 until the avatar has a
     * measured width.
     */
    private var minAvatarScale = 1f

    var onProfileClickListener: (() -> Unit)? = null
    /**
     * Unlike the other two click callbacks, this one is non-null and by default copies the shown
     * username to the clipboard.
     */
    var onUsernameClickListener: () -> Unit = ::copyUsername
    var onFollowersClickListener: (() -> Unit)? = null

    init {
        // The layout is inflated into this view before the click listeners below look up its
        // children.
        LayoutInflater.from(context).inflate(R.layout.profile_header, this)
        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onUsernameClickListener() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }

    private fun copyUsername() {
        ViewUtils.copyToClipboard(context, usernameTextView.text.toString())
    }

    /**
     * Bind and display the account header information.
     */
    fun bindAccount(context: Context) {
        // A missing account leaves the avatar, username and bio null and shows a generic "your
        // profile" label as the name.
        val account = FlipboardManager.instance.currentUser.findAccount("flipboard")
        val avatarUrl: String? = account?.profileImage
        val name: String? = if (account != null) account.name else context.getString(R.string.your_profile)
        val username: String? = account?.let {
            // With a Flipboard email, the screen name is formatted by BylineFormatter and a null
            // screen name gives a null username; otherwise the name is prefixed with '@'.
            if (FlipboardManager.instance.currentUser.usesFlipboardEmail()) {
                it.screenName?.let { accountUsername -> with(BylineFormatter) { accountUsername.toUserHandle() } }
            } else {
                "@${it.screenName}"
            }
        }
        val description: String? = account?.userService?.description

        // The placeholder is built from the account name even when there is no account.
        val avatarPlaceholder = AuthorTextBuilder.buildAvatarPlaceholder(context, account?.name, profileAvatarSize)

        // Load the avatar, otherwise default to a placeholder.
        when {
            avatarUrl != null -> {
                // The placeholder shows until the URL loads; the !! throws if
                // buildAvatarPlaceholder returned null.
                ImageManager.newRequestBuilder(context)
                    .withDefaultBorder()
                    .placeholder(avatarPlaceholder!!)
                    .withImageUrl(avatarUrl)
                    .intoImageView(avatarImageView)
            }
            else -> {
                avatarImageView.setImageDrawable(avatarPlaceholder)
            }
        }

        // Hide the badge.
        avatarBadgeImageView.visibility = View.GONE

        // Each text goes through ViewUtils.setTextOrGone with its value, which may be null.
        ViewUtils.setTextOrGone(nameTextView, name)
        ViewUtils.setTextOrGone(usernameTextView, username)
        ViewUtils.setTextOrGone(bioTextView, description)
    }

    /**
     * Bind and display the profile header information.
     */
    fun bindSection(section: Section) {
        val name = section.authorName
        val image: Image?
        val verifiedType: String?
        val username: String?
        val description: String?
        val profileSectionLink: FeedSectionLink? = section.meta.profileSectionLink
        // Without a profile link, every profile field is null, so only the author name and the
        // placeholder avatar are shown.
        if (profileSectionLink != null) {
            image = profileSectionLink.image
            verifiedType = profileSectionLink.verifiedType
            username = when {
                // Federated profiles get their handle from BylineFormatter, with a null username
                // staying null; other profiles get the username prefixed with '@'.
                section.meta.isProfileFederated -> profileSectionLink.username?.let { with(BylineFormatter) { it.toUserHandle() } }
                else -> "@${profileSectionLink.username}"
            }
            description = profileSectionLink.description
        } else {
            image = null
            verifiedType = null
            username = null
            description = null
        }

        val avatarPlaceholder = AuthorTextBuilder.buildAvatarPlaceholder(context, name, profileAvatarSize)

        // Load the image, otherwise default to a placeholder.
        when {
            image != null -> {
                ImageManager.newRequestBuilder(context)
                    .withDefaultBorder()
                    .placeholder(avatarPlaceholder!!)
                    .withImage(image)
                    .intoImageView(avatarImageView)
            }
            else -> {
                avatarImageView.setImageDrawable(avatarPlaceholder)
            }
        }

        // Show or hide the badge.
        when (section.serviceName) {
            "activity" -> {
                // Only the "activity" service shows the fediverse badge, tinted white; every other
                // service hides it, which also clears a badge left from an earlier bind.
                avatarBadgeImageView.setImageResource(R.drawable.ic_service_fediverse)
                avatarBadgeImageView.setColor(ViewUtils.getColor(context, R.color.white))
                avatarBadgeImageView.visibility = View.VISIBLE
            }
            else -> avatarBadgeImageView.visibility = View.GONE
        }

        ViewUtils.setTextOrGone(nameTextView, name)
        // Any non-null verifiedType adds the verified icon at the end of the name, whatever its
        // value.
        verifiedType?.let {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vip_account, 0)
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        }
        ViewUtils.setTextOrGone(usernameTextView, username)
        ViewUtils.setTextOrGone(bioTextView, description)
    }

    override fun onAttachedToWindow() {
        // Listening only happens when the direct parent is an AppBarLayout.
        super.onAttachedToWindow()
        (parent as? AppBarLayout)?.addOnOffsetChangedListener(offsetListener)
    }

    override fun onDetachedFromWindow() {
        (parent as? AppBarLayout)?.removeOnOffsetChangedListener(offsetListener)
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var y = paddingTop

        // w is the right edge of the content area, not its width: a 400 px view with 16 px right
        // padding gives 384.
        val w = (right - left) - paddingRight
        val x = paddingLeft

        // The card is placed at the top without advancing y, so the avatar and the text that
        // follow overlap it.
        AdItemViewBase.layoutFromTop(cardView, y, x, w, Gravity.CENTER_HORIZONTAL)
        y += AdItemViewBase.layoutFromTop(avatarImageView, y, x, w, Gravity.START)
        // The badge is aligned to the avatar's right edge and its bottom, inside the avatar's
        // vertical span.
        AdItemViewBase.layoutFromRight(avatarBadgeImageView, avatarImageView.right, avatarImageView.top, avatarImageView.bottom, Gravity.BOTTOM)
        y += AdItemViewBase.layoutFromTop(nameTextView, y, x, w, Gravity.START)
        y += AdItemViewBase.layoutFromTop(usernameAndFollowersCountLayout, y, x, w, Gravity.START)
        // The bio is the last stacked view, so y is not advanced after it.
        AdItemViewBase.layoutFromTop(bioTextView, y, x, w, Gravity.START)

        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The start edge is w in right-to-left layouts and x otherwise.
        val a = if (isRtl) w else x
        // The placeholder is centred vertically in the band from 0 to minimumHeight, where the
        // collapsed avatar ends up.
        AdItemViewBase.layoutFromStart(avatarImageViewPlaceholder, a, 0, minimumHeight, Gravity.CENTER_VERTICAL, isRtl)

        // The offset moves the avatar's centre onto the placeholder's centre, since scaling is
        // about the centre: lefts of 16 and 16 with widths 40 and 80 give 0 + (40-80)/2 = -20, and
        // the centre moves from 56 to 36.
        avatarOffsetX = when {
            isRtl -> avatarImageViewPlaceholder.right - avatarImageView.right - (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
            else -> avatarImageViewPlaceholder.left - avatarImageView.left + (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        }
        // The vertical offset uses the same centring on tops and heights.
        avatarOffsetY = avatarImageViewPlaceholder.top - avatarImageView.top + (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Every child is measured against this view's own specs.
        measureView(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureView(avatarBadgeImageView, widthMeasureSpec, heightMeasureSpec)
        measureView(cardView, widthMeasureSpec, heightMeasureSpec)
        measureView(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureView(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureView(bioTextView, widthMeasureSpec, heightMeasureSpec)

        // Only the stacked views add to the height; the placeholder, badge and card do not.
        var h = 0
        h += AdItemViewBase.getMeasuredHeightWithMargins(avatarImageView)
        h += AdItemViewBase.getMeasuredHeightWithMargins(nameTextView)
        h += AdItemViewBase.getMeasuredHeightWithMargins(usernameAndFollowersCountLayout)
        h += AdItemViewBase.getMeasuredHeightWithMargins(bioTextView)

        val w = MeasureSpec.getSize(widthMeasureSpec)
        // resolveSize fits the summed height to the parent's height spec.
        h = resolveSize(h, heightMeasureSpec)
        setMeasuredDimension(w, h)

        // This must run after setMeasuredDimension so that measuredHeight is the final value.
        collapseOffset = (minimumHeight - measuredHeight).toFloat()

        // The check skips a zero width; an icon of 32 and an avatar of 80 give a minimum scale of
        // 0.4.
        if (avatarImageView.measuredWidth > 0) {
            minAvatarScale = profileButtonsIconSize.toFloat() / avatarImageView.measuredWidth.toFloat()
        }
    }

    fun setFollowersCount(followersCount: String?) {
        // When the user hides followers, the separator and count are hidden whatever count is
        // passed.
        val isFollowersHidden = FlipboardManager.instance.currentUser.isFollowersHidden
        if (isFollowersHidden) {
            followersCountSeparatorView.visibility = View.GONE
            followersCountTextView.visibility = View.GONE
        } else {
            // The separator shows only for a count that is non-null and not blank.
            followersCountSeparatorView.visibility = if (followersCount != null && !followersCount.isBlank()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            ViewUtils.setTextOrGone(followersCountTextView, followersCount)
        }
    }

    private inner class AvatarOffsetListener : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            // Offset the card.
            val offset = verticalOffset.toFloat()
            // AppBarLayout reports 0 when expanded and a negative offset while collapsing, so
            // translating by -offset keeps the card fixed on screen.
            cardView.translationY = -offset

            // Shrink the avatar.
            val collapseRatio = offset / collapseOffset / 0.4f
            // Both offset and collapseOffset are negative, so the ratio is positive and reaches 1
            // after 40% of the range: with a range of -200, an offset of -40 gives 0.2 / 0.4 =
            // 0.5. minOf caps the ratio so the avatar stops changing once it reaches 1.
            val ratio = minOf(collapseRatio, 1f)
            // The scale is lerp of the capped ratio between 1 and minAvatarScale.
            val scale = lerp(ratio, 1f, minAvatarScale)
            avatarImageView.scaleX = scale
            avatarImageView.scaleY = scale

            // Move the avatar into place.
            avatarImageView.translationX = avatarOffsetX * ratio
            // Subtracting the offset cancels the scroll, as for the card, so only the ratio-driven
            // move toward the placeholder remains.
            avatarImageView.translationY = avatarOffsetY * ratio - offset
        }
    }

}
