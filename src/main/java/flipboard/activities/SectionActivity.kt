package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.TopicSpaceController
import intents.IntentExtras

/**
 * A section's screen: the section opened as a topic space ([TopicSpaceController]), which shows its
 * feed (the vertical feed of [feed.packages.SectionPageView], or a topic's subsections under their
 * bar, or the flipped pages where the feed is shown paged). The section is the user's own when they
 * follow it, else one made from the intent's extras ([SectionLinkNavigator.open] puts them there),
 * or the one handed over with the intent ([navigation.ActivityRepository]).
 */
class SectionActivity : SectionBaseActivity() {

    lateinit var section: Section
        private set

    /** The topic space showing the section; null until created. */
    var spaceController: TopicSpaceController? = null
        private set

    /**
     * What the screen keeps about its sections across configuration changes; it also offers to
     * follow what a referral link (that opened this section) shares ([BranchInviteDialog.showDialog]).
     */
    private val model: BranchInviteDialog by lazy { ViewModelProvider(this)[BranchInviteDialog::class.java] }

    override fun getPageName(): String = "section"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val remoteId = IntentExtras.getString(intent, IntentExtras.EXTRA_SECTION_ID)
        if (remoteId == null) {
            finish()
            return
        }
        section = navigation.ActivityRepository.getSection(intent)
            ?: FlipboardManager.instance.currentUser.getSectionById(
                remoteId,
                intent.getStringExtra(SectionLinkNavigator.EXTRA_FEED_TYPE),
                intent.getStringExtra(SectionLinkNavigator.EXTRA_SECTION_TITLE),
                intent.getStringExtra(SectionLinkNavigator.EXTRA_SERVICE),
                intent.getStringExtra(SectionLinkNavigator.EXTRA_IMAGE_URL),
            )
        model.source = section.remoteId
        val user = FlipboardManager.instance.currentUser
        val navFromSection = intent.getStringExtra(SectionLinkNavigator.EXTRA_NAV_FROM_SECTION_ID)?.let { user.findSection(it) }
        val navFromItem: FeedItem? = intent.getStringExtra(SectionLinkNavigator.EXTRA_NAV_FROM_ITEM_ID)
            ?.let { itemId -> navFromSection?.findItem(itemId) }
        val container = FrameLayout(this)
        setContentView(container)
        val controller = TopicSpaceController(
            activity = this,
            model = model,
            section = section,
            navFrom = IntentExtras.getString(intent, IntentExtras.EXTRA_NAV_FROM) ?: "section",
            navFromSection = navFromSection,
            navFromItem = navFromItem,
            launchedFromOtherApp = false,
            isInHomeCarousel = false,
            topOffset = 0,
            enabledpadPageFlipOnFirstPage = true,
        )
        spaceController = controller
        container.addView(controller.rootView)
        controller.onCreate(savedInstanceState)
        // Opened from a referral link (a returning user's: a new one is offered the follow in the
        // first launch): the link's section and the user who shared it are offered to follow.
        if (savedInstanceState == null && IntentExtras.getString(intent, IntentExtras.EXTRA_NAV_FROM) == NAV_FROM_BRANCH_LINK) {
            model.showDialog(this)
        }
    }

    override fun onResume() {
        super.onResume()
        model.isActive = true
        spaceController?.setActive(true, fromActivityLifecycle = true)
    }

    override fun onPause() {
        spaceController?.setActive(false, fromActivityLifecycle = true)
        model.isActive = false
        super.onPause()
    }

    override fun onDestroy() {
        spaceController?.onDestroy()
        super.onDestroy()
    }

    override fun getFeedItems(): List<FeedItem>? = spaceController?.items

    companion object {
        /** Where a section opened from a referral link was opened from ([ads.BranchLinkHandler.buildSectionIntent]). */
        private const val NAV_FROM_BRANCH_LINK = "branch_deep_link"

        /** Opens [section]; [navFrom] names where the user came from, for usage events. */
        @JvmStatic
        fun createIntent(context: Context, section: Section, navFrom: String?): Intent =
            createIntent(context, section.remoteId, navFrom)

        @JvmStatic
        fun createIntent(context: Context, remoteId: String, navFrom: String?): Intent =
            Intent(context, SectionActivity::class.java)
                .putExtra(IntentExtras.EXTRA_SECTION_ID, remoteId)
                .putExtra(IntentExtras.EXTRA_NAV_FROM, navFrom)
    }
}
