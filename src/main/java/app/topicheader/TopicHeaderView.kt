/*
 * Builds a topic section header that shows the title, a live follower count and buttons for back,
 * personalize, invite, follow and overflow, plus an optional subsections bar. setItem is the entry
 * point: it records the header section, starts the follower count stream, wires the click handlers
 * and calls updateButtonVisibility. A follow-change event stream subscribed in init calls
 * updateButtonVisibility again whenever the stored section's follow state changes. Button
 * visibility is decided in a fixed order, because the invite button depends on the personalize
 * button and the follow button depends on the invite button.
 */
package app.topicheader

import reporting.ReportingHelper
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import model.BranchReferralProperties
import com.flipboard.data.models.ValidSectionLink
import config.FlipboardRemoteConfig
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.TopicOverflowMenu
import flipboard.gui.section.AuthorTextBuilder
import flipboard.service.AlertDialogs
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.User
import flipboard.space.TopicSpaceController
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import ads.ItemListUtils
import ads.getActivity
import ads.withTopicHeading
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rx.EmptyConsumer
import lifecycle.bind
import util.VersionComparator
import rxutil.observeOnMain
import ui.ViewUtils.setTextOrGone

/**
 * Header displaying a topic name, follower count, personalize, invite and follow controls,
 * and the subsections bar.
 */
class TopicHeaderView(context: Context): ConstraintLayout(context) {
    private val tagView: TextView
    private val followerCountView: TextView
    private val followButton: FollowButton
    private val personalizeButton: View
    private val inviteButton: View
    private val overflowButton: View
    private val subsectionsBar: TopicSpaceSubsectionsBar

    /**
     * Holds the section the header shows, used to match follow-change events; it stays null until
     * setItem runs, so earlier events are ignored.
     */
    private var section: Section? = null
    /**
     * Counter bumped by each setItem call; a follower-count subscription keeps delivering only
     * while its captured value still equals this field.
     */
    private var followerCountGeneration = 0

    init {
        // The layout must be inflated into this view before any findViewById call below can find
        // the child views.
        inflate(getContext(), R.layout.section_header_topic, this)
        findViewById<View>(R.id.topic_header_back_button).setOnClickListener(::onBackClicked)
        tagView = findViewById(R.id.topic_header_tag)
        followerCountView = findViewById(R.id.topic_header_follower_count)
        followButton = findViewById(R.id.topic_header_follow_button)
        personalizeButton = findViewById(R.id.topic_header_personalize_button)
        inviteButton = findViewById(R.id.topic_header_invite_button)
        overflowButton = findViewById(R.id.topic_header_overflow_button)
        subsectionsBar = findViewById(R.id.topic_header_subsections_bar)

        // Refresh the buttons when the follow state of the shown section changes
        User.globalEvents().filter { it is FollowingChangedEvent }.map { it as FollowingChangedEvent }
            .bind(this)
            .observeOnMain()
            .doOnNext { followingChangedEvent ->
                if (section?.remoteId == followingChangedEvent.section.remoteId) {
                    // The event's own section is passed, not the stored one, so the visibility
                    // check uses the section from the event.
                    updateButtonVisibility(followingChangedEvent.section)
                }
            }
            .subscribe(EmptyConsumer())
    }

    private fun onBackClicked(v: View) {
        getActivity(this).onBackPressed()
    }

    private fun onPersonalizeClicked(section: Section, v: View) {
        BoardCustomizePresenter.show(getActivity(this), section, UsageEvent.MethodEventData.personalize,
                "layout_nav_bar") { onPersonalizeResult(section, it) }
    }

    private fun onPersonalizeResult(section: Section, showGlobalInsetAnimation: Boolean) {
        ReportingHelper.logEvent(getActivity(this), section, "layout_nav_bar", showGlobalInsetAnimation)
    }

    /**
     * Uses the section passed in, which may be a subsection, rather than the parent shown in the
     * header.
     */
    private fun onInviteClicked(section: Section, v: View) {
        val account = FlipboardManager.instance.currentUser.findAccount("flipboard")
        val title = section.title
        // If there is no account or the section has no title, nothing happens and no loading
        // dialog is shown.
        if (account != null && title != null) {
            AlertDialogs.showLoading(getActivity(this))
            // Build the invite link in the background, then open it on the main thread
            GlobalScope.launch(Dispatchers.IO) {
                // The remote id has its auth part stripped before going into the referral
                // properties; the service value falls back from profile remoteid to userService
                // service to account service.
                FlipboardManager.instance.branchProvider?.getBranchDeepLink(getContext(), BranchReferralProperties(
                    ItemListUtils.getAuthStrippedRemoteId(section.remoteId), title,
                    (account.userService?.profileSection?.remoteid
                        ?: account.userService?.service ?: account.service)!!,
                    FlipboardManager.instance.currentUser.uid,
                    account.name.orEmpty(), account.profileImage,
                    section.meta.sourceURL))
                    ?.collectLatest {
                        // collectLatest cancels the block for an earlier emission when a newer one
                        // arrives; starting the activity and dismissing the loading dialog are
                        // switched to the main thread.
                        withContext(Dispatchers.Main) {
                            getContext().startActivity(it)
                            AlertDialogs.dismiss(getActivity(this@TopicHeaderView), "loading")
                        }
                    }
            }
        }
    }

    private fun onOverflowClicked(section: Section, parentSection: Section?, subsections: List<ValidSectionLink>?,
                                  onSubsectionSelected: ((sectionLink: ValidSectionLink) -> Unit)?,
                                  v: View) {
        TopicOverflowMenu(getActivity(this),
            section, parentSection, subsections, onSubsectionSelected
        ).show()
    }

    private fun invokeSubsectionCallback(onSubsectionSelected: (sectionLink: ValidSectionLink) -> Unit,
                                         subsection: ValidSectionLink) {
        onSubsectionSelected(subsection)
    }

    /**
     * Decides visibility in order: personalize, then invite (which reads personalize's
     * visibility), then follow (which reads invite's visibility). Reordering these steps changes
     * the result.
     */
    private fun updateButtonVisibility(section: Section) {
        val user = FlipboardManager.instance.currentUser
        val canUserAddItems = section.canUserAddItems(user) && !user.isReadOnly()

        // && binds tighter than ||. Example: a user who cannot add items still sees the button
        // when the section is personalizable and the remote config flag is on.
        val showPersonalized = canUserAddItems &&
                section.isPersonalizable() && !user.prefersFollowButton ||
                section.isPersonalizable() && FlipboardRemoteConfig.personalizeEnabled
        personalizeButton.visibility = if (showPersonalized) View.VISIBLE else View.GONE

        // Invite is allowed only when the version comparison against the configured minimum Branch
        // SDK version passes.
        val enableInviteTopic = VersionComparator.isAtLeast("4.3.28", AppSettings.getConfig().enableBranchSdkMinAppVersion)
        // Invite needs personalize already visible, a non-restricted build, the version check, and
        // a topic or hashtag section.
        val showInvite = personalizeButton.visibility == View.VISIBLE
                && !FlipboardManager.instance.isRestrictedBuild()
                && enableInviteTopic
                && (section.isTopic || section.isHashtag)
        inviteButton.visibility = if (showInvite) View.VISIBLE else View.GONE

        // Follow and invite never show together. Example: if canUserAddItems is true and invite is
        // visible, follow is GONE.
        followButton.visibility = if (canUserAddItems && inviteButton.visibility != View.VISIBLE)
            View.VISIBLE else View.GONE
        followButton.takeIf { it.visibility == View.VISIBLE }?.run {
            // Prefer the user's own copy of the section, found by remoteId, so the button reflects
            // its stored follow state; otherwise a copy of the section passed in (id, type, title).
            val currentSection = user.getSectionById(section.remoteId, section.feedType, section.title)
            // The button is bound to the user's section and its remoteId, not to the argument.
            setSection(currentSection)
            setFeedId(currentSection.remoteId)
        }
    }

    fun setItem(section: Section, parentSection: Section?, navFrom: String, subsections: List<ValidSectionLink>?,
                subsectionsBarState: TopicSpaceController.ParcelableHolder?,
                onSubsectionSelected: ((sectionLink: ValidSectionLink) -> Unit)?) {
        // The header shows the parent section when one is given; invite, overflow and the
        // subsections bar still receive the child section.
        val sectionForHeader = parentSection ?: section
        this.section = sectionForHeader
        tagView.text = sectionForHeader.title?.withTopicHeading()
        // After a later setItem, takeWhile drops the old stream at its next emission, so a stale
        // count cannot overwrite the new one. A missing metric maps to "", which setTextOrGone
        // receives.
        val generation = ++followerCountGeneration
        sectionForHeader.sectionEvents("follower")
            .map { optionalMetric -> optionalMetric.orElse(null)?.let { AuthorTextBuilder.buildMetricText(getContext(), it) } ?: "" }
            .observeOnMain()
            .takeWhile { generation == followerCountGeneration }
            .subscribe { followersCount -> followerCountView.setTextOrGone(followersCount) }

        // The follow button is given navFrom before updateButtonVisibility binds it to a section.
        followButton.from = navFrom
        personalizeButton.setOnClickListener { onPersonalizeClicked(sectionForHeader, it) }
        inviteButton.setOnClickListener { onInviteClicked(section, it) }
        updateButtonVisibility(sectionForHeader)

        overflowButton.setOnClickListener {
            onOverflowClicked(section, parentSection, subsections, onSubsectionSelected, it)
        }

        // The bar is shown only when both the list and the callback are present; otherwise it is
        // hidden, even when subsections exist.
        if (subsections != null && onSubsectionSelected != null) {
            subsectionsBar.setSubsectionBarVisible(true)
            // The child section's remoteId is passed with the saved bar state; a tap is forwarded
            // to onSubsectionSelected through invokeSubsectionCallback.
            subsectionsBar.setSubsections(subsections, section.remoteId,
                    subsectionsBarState
            ) { invokeSubsectionCallback(onSubsectionSelected, it) }
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }
    }
}
