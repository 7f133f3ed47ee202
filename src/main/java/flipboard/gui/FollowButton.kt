/*
 * A two-state follow toggle view: a ViewFlipper shows child 0 for the follow state or child 1 for
 * the following state, and both inner buttons send taps to setFollowing. In handler mode, set
 * through setOnFollowButtonClicked, a tap goes straight to the callback and the flipper switches
 * at once. Otherwise setFollowing picks exactly one action: open a briefing, start login, show a
 * login-required dialog, refuse with a toast, follow and maybe open the personalize sheet, or ask
 * to confirm an unfollow. Outside handler mode, the shown state follows section.isFollowed when
 * the section is assigned, when the view is attached, and when a global FollowingChangedEvent
 * arrives for the same remote id.
 */
package flipboard.gui

import ads.BriefingLauncher
import ads.SignInManager
import ads.getActivity
import ads.showToast
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import dialogs.AlertListener
import dialogs.ErrorDialogBuilder
import flipboard.activities.AccountLoginActivity
import flipboard.activities.SectionTitleItem
import flipboard.activities.TopicItem
import flipboard.core.R
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.io.FlipNetwork
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import lifecycle.bind
import ads.reporting.AdReportingHelper
import utils.StringFormat
import rxutil.observeOnMain
import ui.ViewUtils

class FollowButton : FrameLayout {
    private val followButton: TextView by bindView(R.id.follow_button_internal)
    private val followingButton: FLChameleonImageView by bindView(R.id.following_button_internal)
    private val followingButtonFlipper: ViewFlipper by bindView(R.id.follow_button_flipper)

    /**
     * Both constructors do the same setup. The layout is inflated into this view before the bound
     * inner views are touched, then the inner click handlers are attached, and the fade animations
     * are loaded from the application context for the flipper's switches.
     */
    constructor(context: Context) : super(context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener(::onFollowClicked)
        followingButton.setOnClickListener(::onFollowingClicked)
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.getInstance().appContext, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.getInstance().appContext, R.anim.fade_out)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener(::onFollowClicked)
        followingButton.setOnClickListener(::onFollowingClicked)
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.getInstance().appContext, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.getInstance().appContext, R.anim.fade_out)
    }

    var ad: Ad? = null
    /**
     * Navigation source passed to follow, unfollow, briefing and one login call; the
     * login-required dialog and the personalize sheet pass the literal "follow_button" instead.
     */
    var from: String = "follow_button"
    /**
     * Set only through setFeedId and forwarded to followSection.
     */
    private var feedId: String? = null
    /**
     * Called just before the personalize sheet opens after a follow.
     */
    var onShowPersonalizeSheet: (() -> Unit)? = null
    /**
     * Receives this FollowButton, not the inner view, after each inner tap has been handled by
     * setFollowing.
     */
    private var clickListener: OnClickListener? = null
    /**
     * Non-null means handler mode: taps go to this callback, and every automatic state update from
     * the section is skipped.
     */
    private var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null
    /**
     * When true, a follow may open a briefing or need account details first; it also changes the
     * follow button's label and icon.
     */
    private var requireAccount = false
    /**
     * The section the button follows (callers set it as a property or with [setSection]). Setting
     * it shows the section's follow state, except in handler mode.
     */
    var section: Section? = null
        @JvmName("assignSection")
        set(value) {
            field = value
            // In handler mode the caller controls the shown state, so the section's follow flag is
            // not applied.
            if (value != null && onFollowButtonClicked == null) {
                followingButtonFlipper.showFollowingState(value.isFollowed)
            }
        }

    /**
     * The outer listener is notified even when setFollowing returned early because no section is
     * set.
     */
    private fun onFollowClicked(v: View) {
        setFollowing(true)
        clickListener?.onClick(this)
    }

    private fun onFollowingClicked(v: View) {
        setFollowing(false)
        clickListener?.onClick(this)
    }

    /**
     * Passed to followSection as its result callback. The sheet opens only if the section is now
     * followed, the user is not logged in, and FlipNetwork.pendingCount() is below
     * maxFavoritesCount; with a max of 5, a pending count of 4 shows it and 5 skips it.
     */
    private fun tryShowPersonalizeSheet(section: Section) {
        if (section.isFollowed && !FlipboardManager.getInstance().getCurrentUser().isLoggedIn && FlipNetwork.pendingCount() < AppSettings.getInstance().maxFavoritesCount) {
            onShowPersonalizeSheet?.invoke()
            BoardCustomizePresenter.show(getActivity(), section, UsageEvent.MethodEventData.personalize, "follow_button", positiveButtonStringResId = R.string.done_button, negativeButtonStringResId = R.string.not_now_button) { dismissedByUser ->
                AdReportingHelper.reportPersonalize(getActivity(), section, "follow_button", dismissedByUser)
            }
        }
    }

    /**
     * Returns at once without a section. Outside handler mode the first matching branch wins, so
     * order matters: a plus user following with requireAccount set gets the briefing and the
     * section is not followed here.
     */
    private fun setFollowing(following: Boolean) {
        val section = section ?: return
        onFollowButtonClicked?.let {
            it(section, following)
            followingButtonFlipper.showFollowingState(following)
        } ?: run {
            if (following && requireAccount && FlipboardManager.getInstance().getCurrentUser().isPlusUser) {
                // Open briefing.
                val sectionLink = section.toValidSectionLink()
                BriefingLauncher.openSectionLink(getActivity(), sectionLink, false, from, campaign = "briefing_plus_follow")
            } else if (following && SignInManager.isPendingAccountDetails && requireAccount) {
                AccountLoginActivity.startForResult(getActivity(), from, SectionTitleItem(section.title)) { loginResult ->
                    if (loginResult.isSignUpOrLoginCompleted) {
                        // Runs the same request again after login, so every branch is checked
                        // again against the new account state.
                        setFollowing(following)
                    }
                }
            } else if (section.isLoginRequired && !FlipboardManager.getInstance().getCurrentUser().isLoggedIn) {
                val errorDialogBuilder = ErrorDialogBuilder()
                errorDialogBuilder.setTitle(R.string.login_alert_title)
                errorDialogBuilder.setMessage(R.string.login_alert_follow_item_msg_format)
                errorDialogBuilder.setPositiveButton(R.string.ok_button)
                errorDialogBuilder.setNegativeButton(R.string.cancel_button)
                errorDialogBuilder.setListener(object : AlertListener() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        AccountLoginActivity.startForResult(getActivity(), "follow_button", TopicItem(section.title)) { loginResult ->
                            if (loginResult.isSignUpOrLoginCompleted) {
                                setFollowing(following)
                            }
                        }
                    }
                })
                errorDialogBuilder.show(getActivity(), "login")
            } else if (section.isFollowed && FlipboardManager.getInstance().getCurrentUser().sections.size <= 2) {
                ViewUtils.showToast(getActivity(), R.string.unfollow_fail_error_title)
            } else if (following) {
                // The toast appears right after the follow call is made and does not wait for the
                // result callback.
                val onResult = this::tryShowPersonalizeSheet
                FlipboardManager.getInstance().getCurrentUser().followSection(section, true, true, from, section.adMetricValues?.follow, ad, feedId, onResult)
                showToast(StringFormat.format(context.getString(R.string.section_subscribed_toast_message_format), section.title), -1)
            } else {
                // The confirmation's Unfollow unfollows the section; Cancel keeps it.
                showUnfollowConfirmation(this, section, from, ad)
            }
        }
    }

    /**
     * Sets displayedChild only when it differs from the requested state, so a state already on
     * screen is left as is.
     */
    fun ViewFlipper.showFollowingState(isFollowing: Boolean) {
        if (isFollowing && displayedChild != 1) {
            displayedChild = 1
        } else if (!isFollowing && displayedChild != 0) {
            displayedChild = 0
        }
    }

    /**
     * Either centers the following icon or pins it to the end edge, vertically centered; the
     * params are assigned back so the change takes effect.
     */
    fun setCentered(shouldCenter: Boolean) {
        val params = followingButton.layoutParams as FrameLayout.LayoutParams
        params.gravity = when {
            shouldCenter -> Gravity.CENTER
            else -> Gravity.END or Gravity.CENTER_VERTICAL
        }
        followingButton.layoutParams = params
    }

    /**
     * Syncs the flipper again on attach, because the follow state may have changed while the view
     * was detached. The event subscription is tied to this view through bind(this), is delivered
     * on the main thread, and is not set up in the layout editor.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (section != null && onFollowButtonClicked == null) {
            followingButtonFlipper.showFollowingState(section?.isFollowed == true)
        }
        if (!isInEditMode) {
            User.globalEvents()
                    .filter { it is FollowingChangedEvent }
                    .map { it as FollowingChangedEvent }
                    .bind(this)
                    .observeOnMain()
                    .doOnNext {
                        // Reads the handler flag and the section on each event, so later changes
                        // to either apply. Matching is by remote id, so any Section object for the
                        // same remote id updates this button.
                        if (onFollowButtonClicked == null && section?.matchesRemoteId(it.section.remoteId) == true) {
                            followingButtonFlipper.showFollowingState(it.section.isFollowed)
                        }
                    }
                    .subscribe()
        }
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    /**
     * Switches backgrounds, text color and the following icon's default tint between two fixed
     * sets.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(R.drawable.paperbutton_round)
            followButton.setTextColor(ViewUtils.getColor(context, R.color.text_black))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following)
            followingButton.defaultColorResource = R.color.separator_inverted
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button)
            followButton.setTextColor(ViewUtils.getColor(context, R.color.text_white))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following_dark)
            followingButton.defaultColorResource = R.color.grey_text_attribution
        }
    }

    /**
     * Stores the listener instead of passing it to the frame, so only taps on the inner buttons
     * reach it.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        clickListener = listener
    }

    fun setOnFollowButtonClicked(onFollowButtonClicked: ((Section, Boolean) -> Unit)?) {
        this.onFollowButtonClicked = onFollowButtonClicked
    }

    /**
     * The width depends only on login: a fixed lock size when logged in, wrap content otherwise.
     * The lock icon and the view label need both login and requireAccount.
     */
    fun setRequireAccount(requireAccount: Boolean) {
        this.requireAccount = requireAccount
        followButton.layoutParams.apply {
            val flipboard = FlipboardManager.getInstance()
            val shouldAccommodateLock = flipboard.getCurrentUser().isLoggedIn
            width = when {
                shouldAccommodateLock -> resources.getDimensionPixelOffset(R.dimen.search_lock_follow_button_size)
                else -> ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        val shouldShowBriefingLock = FlipboardManager.getInstance().getCurrentUser().isLoggedIn && requireAccount
        if (shouldShowBriefingLock) {
            val icon = ViewUtils.getDrawable(getActivity(), R.drawable.flipboard_status_bar)
            icon.colorFilter = PorterDuffColorFilter(ViewUtils.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
            // Scales the icon to 65% of its intrinsic size, truncated: a 48 by 48 px icon becomes
            // 31 by 31, since 31.2 is truncated.
            val buttonSize = 0.65
            icon.setBounds(0, 0, (icon.intrinsicWidth * buttonSize).toInt(), (icon.intrinsicHeight * buttonSize).toInt())
            // setCompoundDrawables draws with the bounds set above, so the icon needs those
            // bounds.
            followButton.setCompoundDrawables(icon, null, null, null)
            followButton.setText(R.string.view)
        } else {
            followButton.setCompoundDrawables(null, null, null, null)
            followButton.setText(R.string.social_button_follow)
        }
    }

    /**
     * Same as assigning the property. The setter's JvmName keeps its JVM signature from clashing
     * with this method.
     */
    fun setSection(section: Section) {
        this.section = section
    }

    companion object {
        /**
         * Only the positive button has a handler: it unfollows the section with its ad unfollow
         * metrics, then shows a success toast.
         */
        private fun showUnfollowConfirmation(followButton: View, section: Section, navFrom: String, ad: Ad?) {
            val activity = followButton.getActivity()
            val errorDialogBuilder = ErrorDialogBuilder()
            errorDialogBuilder.setTitle(R.string.remove_subscription_alert_title)
            errorDialogBuilder.setMessage(activity.getString(R.string.remove_subscription_alert_message, section.title))
            errorDialogBuilder.setPositiveButton(R.string.unfollow_button)
            errorDialogBuilder.setNegativeButton(R.string.cancel_button)
            errorDialogBuilder.setListener(object : AlertListener() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    FlipboardManager.getInstance().getCurrentUser().unfollowSection(section, true, navFrom, section.adMetricValues?.unfollow, ad)
                    followButton.showToast(activity, R.string.unfollow_success_title, -1)
                }
            })
            errorDialogBuilder.show(activity, "unfollow_confirmation")
        }
    }
}
