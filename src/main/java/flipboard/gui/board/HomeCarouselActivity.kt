/*
 * Hosts the home screen: a carousel of pages under a bottom navigation bar, plus a drawer.
 * onCreate first sends first-launch users to the briefing or first-launch screen and finishes.
 * Otherwise it seeds a retained CarouselState from intent extras once and builds HomeCarouselView
 * and then BottomNavUi around that state. Back presses, activity results, new intents, saved state
 * and teardown are forwarded to those two presenters. On each resume it shows at most one launch
 * prompt, checked in a fixed priority order, and the companion's createIntent encodes a
 * TargetAction into the extras that onCreate and onNewIntent read.
 */
package flipboard.gui.board

import ads.ActivityNavigator
import ads.BriefingLauncher
import ads.LocationHelper
import ads.SectionStore
import ads.UserCommPrefs
import ads.UserCommsManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import intents.IntentExtras
import permissions.PermissionHelper
import app.consent.ConsentManager
import app.di.LocaleOverride
import flipboard.abtest.SearchMoreTopicsExperiment
import flipboard.activities.FlipboardActivity
import flipboard.activities.PageStateHolder
import flipboard.gui.BottomNavUi
import flipboard.gui.HomeCarouselView
import flipboard.gui.section.SectionLinkNavigator
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.history.ViewHistoryHelper
import flipboard.model.FeedItem
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceDialogs
import flipboard.util.Logger
import app.launch.LaunchFlow
import rx.EmptyConsumer
import lifecycle.observe
import app.settings.SettingsFragment
import app.toc.TocView
import usage.UsageEventFactory

class HomeCarouselActivity : FlipboardActivity() {
    private lateinit var bottomNavUiPresenter: BottomNavUi
    private lateinit var homeCarouselPresenter: HomeCarouselView
    /**
     * Fetched lazily from ViewModelProvider, so the same CarouselState outlives recreation of the
     * activity; getPageStateHolder hands this instance to the base class.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(CarouselState::class.java) }
    /**
     * Registered as a field initializer, during construction, and used later by the
     * push-permission step of the onResume prompt chain.
     */
    private val notificationPermissionRequest = PermissionHelper.registerPermissionLauncher(this)

    /**
     * Both flags are set in onCreate and cleared in onPause, so the launch-only prompts can appear
     * only on the first resume after a startup launch.
     */
    private var isFromFirstLaunch = false
    private var isStartupLaunch = false

    /**
     * State shared by HomeCarouselView and BottomNavUi; it also serves as the SectionStore and the
     * table-of-contents model, with user-defined sort and no filter by default.
     */
    class CarouselState : PageStateHolder(), SectionStore, TocView.TocModel {
        /** The initial page index to show. */
        var targetPageIndex: Int = 0

        var target: String? = null
        /** The section ID to show. */
        var targetSectionId: String? = null

        /**
         * Guards initialize so intent extras seed the state only once per view model; after
         * recreation, values changed since then are not overwritten.
         */
        private var initialized = false
        override var isActive: Boolean = false
        override var canReorder: Boolean = false
        override val sectionNames: MutableMap<Section, String?> = mutableMapOf()
        override val sectionEnabled: MutableMap<Section, Boolean?> = mutableMapOf()

        override val sectionId: String = "home_carousel"
        override val sectionViews: MutableMap<Section, SectionViewUsageTracker> = mutableMapOf()
        override var filterText: CharSequence = ""

        override var sortOrder = TocView.TocSortOrder.USER_DEFINED

        override var filterCategory = TocView.TocFilterCategory.ALL

        /**
         * Runs the block on the first call only; every later call on the same instance does
         * nothing.
         */
        fun initialize(initialization: (CarouselState) -> Unit) {
            if (!initialized) {
                initialized = true
                initialization(this)
            }
        }
    }

    sealed class TargetAction {
        class CreateBoardAction : TargetAction()

        open class SectionAction(val sectionId: String) : TargetAction()

        /**
         * Because it extends SectionAction, createIntent takes the "section" branch with this
         * fixed id.
         */
        class CoverStoriesAction : SectionAction("auth/flipboard/coverstories")

        class ContentGuideAction(val contentGuideGroupId: String? = null) : TargetAction()

        /**
         * createIntent sends SubTabAction to page 3 and SubTabIdAction to page 1; both store their
         * id under the same sub-tab extra.
         */
        class SubTabAction(val subTabId: String? = null) : TargetAction()

        class SubTabIdAction(val subTabId: String? = null) : TargetAction()

        class HomeTabAction : TargetAction()
    }

    override fun getPageStateHolder(): CarouselState = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCreated = true
        // Falls back to "unknown" when no source is given; isStartupLaunch is true only for the
        // exact value "startup".
        val fromSource = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        isFromFirstLaunch = intent.getBooleanExtra("from_first_launch", false)

        Logger.defaultLogger.d("Is from first launch: " + isFromFirstLaunch)

        isStartupLaunch = fromSource == "startup"

        // When a first launch is pending, the activity redirects and finishes before any presenter
        // is built. The return is needed because nothing below may run without those presenters.
        if (FlipboardManager.instance.isFirstLaunchPref) {
            if (FlipboardManager.instance.isBoxerApp) {
                BriefingLauncher.openBriefing(this, fromSource, "briefing_plus_unknown")
            } else {
                AppPreferences.getSharedPreferences().edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                val intent = ActivityNavigator.createFirstLaunchIntent(this, fromSource)
                // Copies every extra of the incoming intent onto the first-launch intent, so
                // requested targets travel with it.
                intent.putExtras(this.intent)
                startActivity(intent)
            }
            finish()
            return
        }

        applyWindowFlags(true)

        viewModel.initialize { carousel ->
            carousel.targetPageIndex = IntentExtras.getInt(intent, "extra_target_page_index", 0)
            carousel.target = IntentExtras.getString(intent, "extra_home_carousel_target")
            carousel.targetSectionId = IntentExtras.getString(intent, "extra_home_carousel_target_section_id")
        }

        // Built before BottomNavUi because the bottom navigation takes this presenter as a
        // constructor argument.
        homeCarouselPresenter = HomeCarouselView(this, viewModel, savedInstanceState)
        val targetSubTabId = intent.getStringExtra("extra_target_sub_tab_id")
        bottomNavUiPresenter = BottomNavUi(this, viewModel, homeCarouselPresenter, targetSubTabId, fromSource)
        setContentView(bottomNavUiPresenter.getRootView())

        isLoadingPending = false
        // Back press: close the drawer first, otherwise let the bottom navigation handle it
        runWhenReady {
            // The lambda returns whether the press was consumed: closing an open drawer counts as
            // consumed, otherwise the bottom navigation decides.
            if (drawer.isOpen) {
                drawer.close()
                true
            } else {
                bottomNavUiPresenter.onBackPressed()
            }
        }

        // Launches from the widget are logged as opens of the cover stories section.
        if (IntentExtras.getString(intent, "launch_from") == "widget") {
            UsageEventFactory.logOpen(intent, "auth/flipboard/coverstories", null, null)
        }

        val user = FlipboardManager.instance.currentUser
        if (user.shouldRefetch(System.currentTimeMillis())) {
            user.tuuid = null
        }

        // Open a specific section if requested
        val sectionIdToOpen = IntentExtras.getString(intent, "extra_section_id_to_open")
        // Opened only after the carousel is set up, so the section appears on top of it;
        // createIntent writes this extra only when sectionIdToOpen is non-null.
        if (sectionIdToOpen != null) {
            SectionLinkNavigator.forRemoteId(sectionIdToOpen).open(this, fromSource)
        }
    }
    /**
     * A null from the presenter becomes an empty list.
     */
    override fun getItemsForUsage(): List<FeedItem> = bottomNavUiPresenter.getCurrentFeedItems() ?: emptyList()

    override fun getUsageType(): String = bottomNavUiPresenter.getCurrentPageUsageName()

    override fun getCurrentSection(): Section? = bottomNavUiPresenter.getCurrentSection()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forward activity result to presenter
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)

        // Every result is also passed to LocationHelper, tagged "app_launch", after the presenter
        // has seen it.
        LocationHelper.onLocationSettingsResult(this, requestCode, resultCode, "app_launch")
    }

    override fun onResume() {
        super.onResume()
        // The rate-me prompt is checked on every resume, apart from the single-prompt chain below.
        ServiceDialogs.showRateMePromptIfNeeded()
        // Show at most one launch prompt, in order of priority
        contentRoot().post {
            if (ConsentManager.tryRetrieveConsentStatus(this)) {
                val logger = Logger.defaultLogger
                if (logger.isEnabled) {
                    Log.d(if (logger !== Logger.main) Logger.tag + ": " + logger.name else Logger.tag, "attempting to show GDPR consent prompt")
                }
            } else if (!isFromFirstLaunch && isStartupLaunch) {
                if (LaunchFlow.showPrivacyPolicyUpdateDialog(this)) {
                    val logger = Logger.defaultLogger
                    if (logger.isEnabled) {
                        Log.d(if (logger !== Logger.main) Logger.tag + ": " + logger.name else Logger.tag, "Showing privacy policy changed dialog")
                    }
                } else if (with(SettingsFragment) { maybeRequestPushPermission(notificationPermissionRequest) }) {
                    val logger = Logger.defaultLogger
                    if (logger.isEnabled) {
                        Log.d(if (logger !== Logger.main) Logger.tag + ": " + logger.name else Logger.tag, "Showing push notifications permission dialog")
                    }
                } else if (LocaleOverride.isEnglishLocale() && !UserCommPrefs.hasSeen("launch_group_magazines")) {
                    UserCommsManager.showLaunchGroupTip(this)
                    val logger = Logger.defaultLogger
                    if (logger.isEnabled) {
                        Log.d(if (logger !== Logger.main) Logger.tag + ": " + logger.name else Logger.tag, "Showing Group Magazines EDU")
                    }
                } else if (showSearchMoreTopicsHint()) {
                    val logger = Logger.defaultLogger
                    if (logger.isEnabled) {
                        Log.d(if (logger !== Logger.main) Logger.tag + ": " + logger.name else Logger.tag, "Showing search more topics hint")
                    }
                } else if (LocationHelper.showLocationPromptIfNeeded(this, "app_launch")) {
                    val logger = Logger.defaultLogger
                    if (logger.isEnabled) {
                        Log.d(if (logger !== Logger.main) Logger.tag + ": " + logger.name else Logger.tag, "showing local topics prompt")
                    }
                } else if (!UserCommPrefs.hasSeen("personalize_for_you")) {
                    UserCommsManager.markShown("personalize_for_you")
                } else if (bottomNavUiPresenter.tryShowProfileEdu(ViewHistoryHelper::showHomeEduIfNeeded)) {
                    val logger = Logger.defaultLogger
                    if (logger.isEnabled) {
                        Log.d(if (logger !== Logger.main) Logger.tag + ": " + logger.name else Logger.tag, "Showing view history EDU")
                    }
                }
            }
        }

        // Listens for user-communication updates; only "follow_tab_tip_id" is acted on, anchored
        // to the table-of-contents tab, and all other values are ignored.
        UserCommsManager.updateSignal.value.observe(this)
            .doOnNext { userComm ->
                when (userComm) {
                    "follow_tab_tip_id" -> UserCommsManager.showUserComm(this@HomeCarouselActivity, userComm, bottomNavUiPresenter.getTocTabView())
                }
            }
            .subscribe(EmptyConsumer())
    }

    /**
     * Navigates the existing instance to the page in the new intent. The page index defaults to 0,
     * and the retained CarouselState is left unchanged.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Navigate to the requested page.
        val targetIndex = IntentExtras.getInt(intent, "extra_target_page_index", 0)
        val targetSubTabId = IntentExtras.getString(intent, "extra_target_sub_tab_id")
        val fromSource = IntentExtras.getString(intent, "flipboard_nav_from")

        // Skips navigation when onCreate returned before building the presenter.
        if (this::bottomNavUiPresenter.isInitialized)
            bottomNavUiPresenter.navigateToPage(targetIndex, targetSubTabId, fromSource)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Pending presenter actions run only once fragments have resumed.
        homeCarouselPresenter.runPendingAction()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The presenter's saved state returns to it through savedInstanceState in onCreate.
        homeCarouselPresenter.saveState(outState)
    }

    override fun onPause() {
        // Cleared before pausing, so returning from another screen does not replay the launch-only
        // prompts.
        isFromFirstLaunch = false
        isStartupLaunch = false
        super.onPause()
    }

    override fun onDestroy() {
        // The early-finish path in onCreate never builds this presenter, so the guard prevents an
        // uninitialized-property exception.
        if (this::bottomNavUiPresenter.isInitialized)
            bottomNavUiPresenter.onDestroy()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createIntent(
            context: Context,
            navFrom: String,
            action: TargetAction? = null,
            sectionIdToOpen: String? = null
        ): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java)
            intent.putExtra("flipboard_nav_from", navFrom)
            // CLEAR_TOP removes any activities above an existing instance of this activity in the
            // task.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

            // Stores "create_board", "section" with its section id, or null for every other
            // action. Example: CoverStoriesAction gives "section" with id
            // "auth/flipboard/coverstories" and page 0.
            val targetMediator = when (action) {
                is TargetAction.CreateBoardAction -> "create_board"
                is TargetAction.SectionAction -> "section".also {
                    intent.putExtra("extra_home_carousel_target_section_id", action.sectionId)
                }
                else -> null
            }
            intent.putExtra("extra_home_carousel_target", targetMediator)

            // Each action type matches at most one branch in each when. Examples:
            // SubTabAction("x") gives index 3 and sub tab "x", HomeTabAction gives 4,
            // ContentGuideAction stores its group id in the sub-tab extra with index 2, and
            // everything else gives 0.
            val targetPageIndex = when (action) {
                is TargetAction.SubTabIdAction -> 1.also { intent.putExtra("extra_target_sub_tab_id", action.subTabId) }
                is TargetAction.SubTabAction -> 3.also { intent.putExtra("extra_target_sub_tab_id", action.subTabId) }
                is TargetAction.HomeTabAction -> 4
                is TargetAction.ContentGuideAction -> 2.also { intent.putExtra("extra_target_sub_tab_id", action.contentGuideGroupId) }
                else -> 0
            }
            intent.putExtra("extra_target_page_index", targetPageIndex)

            // Add section ID to open if provided
            if (sectionIdToOpen != null) {
                intent.putExtra("extra_section_id_to_open", sectionIdToOpen)
            }

            return intent
        }
    }

    /**
     * Shows the search-more-topics tooltip when the experiment is enabled
     * and the tooltip has not been seen yet.
     */
    private fun showSearchMoreTopicsHint(): Boolean {
        // Returns true whenever the experiment is on and the tooltip is unseen, whatever
        // showTooltipIfNeeded then does, so the onResume chain stops here.
        if (SearchMoreTopicsExperiment.isEnabled() && !UserCommPrefs.hasSeen("search_more_topics_tooltip")) {
            homeCarouselPresenter.showTooltipIfNeeded()
            return true
        }
        return false
    }
}
