/*
 * Builds the profile tab: a header with account actions, a metric bar, and a ViewFlipper that
 * switches between a magazine grid and a storyboards grid. Metric counts are first shown from
 * values cached in SharedPreferences, then refreshed by fetchCommentary on each onEnter, and the
 * fresh values are written back to that cache. Tapping a metric either switches the flipper page
 * through showContentPage or opens another screen. Magazine and storyboard lists are fetched with
 * Rx on IO and delivered on the main thread. While attached, the view listens to launch-state and
 * user-wide events and reloads magazines or rebinds the header in response.
 */
package ads.reporting

import ads.ActivityNavigator
import ads.SignInManager
import ads.getActivity
import app.launch.LaunchFlow
import app.launch.LoginResult
import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import ui.ViewUtils
import grid.MagazineGrid
import grid.MagazineGridItem
import grid.StoryboardsGrid
import util.RxUtils
import rx.EmptyConsumer
import lifecycle.LifecycleBinder
import followers.FollowersView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.header.ConfirmEmailHeaderView
import flipboard.core.R as AppResources
import flipboard.gui.MetricBar
import flipboard.gui.TabContent
import flipboard.gui.section.AuthorTextBuilder
import flipboard.gui.bindView
import flipboard.gui.board.ProfileHeaderView
import flipboard.gui.section.SectionActions
import flipboard.gui.section.SectionLinkNavigator
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.ShareInfo
import flipboard.history.ViewHistoryActivity
import flipboard.history.ViewHistoryHelper
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.model.toTocSection
import flipboard.preference.FLPreferenceActivity
import flipboard.service.AppPreferences
import flipboard.service.BoardCreatedEvent
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.ItemEvent
import flipboard.service.RefreshEvent
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.SectionUpdateEvent
import flipboard.service.UserScopedService
import flipboard.service.UserUpdateEvent
import flipboard.toolbox.usage.UsageEvent

/**
 * Profile tab content that also acts as its own root view; onShareProfile runs after a profile
 * share has been started.
 */
class ProfilePageView(
  context: Context,
  private val onShareProfile: () -> Unit = {}
) : CoordinatorLayout(context), TabContent {

  val profileHeaderView: ProfileHeaderView by bindView(AppResources.id.profile_page_header)
  private val headerViewHistoryButton: View by bindView(AppResources.id.profile_page_header_history)
  private val headerSettingsButton: View by bindView(AppResources.id.profile_page_header_settings)
  private val headerFindFriendsButton: View by bindView(AppResources.id.profile_page_header_find_friends)
  private val headerShareProfileButton: View by bindView(AppResources.id.profile_page_header_share_profile)
  private val metricBar: MetricBar by bindView(AppResources.id.profile_header_metric_bar)
  private val viewFlipper: ViewFlipper by bindView(AppResources.id.profile_page_content_container)
  private val galleNexFab: FloatingActionButton by bindView(AppResources.id.magazine_grid_floating_action_button)

  // Holds the cached counts under the local_* keys: applyProfileMetrics writes them, while init
  // and the UserScopedService event read them.
  private val prefs: SharedPreferences = AppPreferences.getPreferences()

  // Non-null only while the sign-up prompt is inflated; onAttachedToWindow clears it once account
  // details are no longer pending.
  private var anonymousEduView: View? = null

  /** The banner asking to confirm the account email (inflated the first time it is needed). */
  private var confirmEmailView: ConfirmEmailHeaderView? = null

  // Tracks which flipper child is showing; showContentPage compares against it to decide whether
  // anything changes.
  private var contentPage = ContentPage.MAGAZINES

  private val magazineGrid: MagazineGrid
  private val storyboardsGrid: StoryboardsGrid

  // Inflation has to come first because every bound view is looked up inside the inflated
  // profile_page layout.
  init {
    LayoutInflater.from(context).inflate(AppResources.layout.profile_page, this)

    profileHeaderView.onProfileClickListener = { openAccountSettings(context) }
    profileHeaderView.onUsernameClickListener = { openAccountSettingsFromName(context) }
    profileHeaderView.onFollowersClickListener = { showFollowersSheet(context) }
    profileHeaderView.bindAccount(context)
    bindConfirmEmail()
    headerSettingsButton.setOnClickListener(this::openSettings)
    headerFindFriendsButton.setOnClickListener(this::openFindFriends)
    headerShareProfileButton.setOnClickListener(this::shareProfile)

    // metric bar
    val metricsToAdd = listOf<Metric>(
      Metric("articles"),
      Metric("favorite"),
      Metric("magazineCount"),
      Metric("packageCount"),
      Metric("videos")
    )

    // The lambda decides per metric whether it is shown; see isVisibleTab.
    metricBar.addMetrics(metricsToAdd) { tabId -> isVisibleTab(tabId) }
    // Seeds the bar from cached counts so numbers appear before the network fetch; a missing key
    // shows 0.
    metricBar.updateMetricCount("favorite", prefs.getInt("local_like_count", 0))
    metricBar.updateMetricCount("articles", prefs.getInt("local_flip_count", 0))
    // The trailing true is passed for the same two metrics that applyProfileMetrics later updates
    // with true, so cached and fresh values go through matching calls.
    metricBar.updateMetricCount("packageCount", prefs.getInt("local_storyboard_count", 0), true)
    metricBar.updateMetricCount("videos", prefs.getInt("local_video_count", 0), true)


    val recyclerView = RecyclerView(context)
    // The grid reports a count back through updateMagazineCount, which adds it to the user's own
    // magazine count.
    magazineGrid = MagazineGrid(recyclerView, true, true, this::updateMagazineCount)
    magazineGrid.setItemClickListener(MagazineGridClickListener())

    ViewUtils.tintDrawable(galleNexFab.drawable, ViewUtils.getColor(context, AppResources.color.white))
    galleNexFab.setOnClickListener(this::openMagazineCreator)


    // viewflipper
    storyboardsGrid = StoryboardsGrid(context, this::openTocSection)

    // Adding order fixes the child indices (recycler first, storyboards second);
    // ContentPage.index, used by showContentPage, has to match this order.
    viewFlipper.addView(recyclerView)
    viewFlipper.addView(storyboardsGrid.view)
    // Forced because contentPage already equals MAGAZINES, and without force showContentPage would
    // return early and never sync the FAB, metric selection and flipper.
    showContentPage(contentPage, true)

    // Users who still have to finish signing up get a sign-up prompt instead of the share button
    if (SignInManager.isPendingAccountDetails) {
      // A ViewStub can be inflated only once; this runs in init, so it happens at most once per
      // view.
      val viewToInflate: View = findViewById<ViewStub>(AppResources.id.profile_page_anonymous_edu).inflate()
      val signUpButton = viewToInflate.findViewById<View>(AppResources.id.profile_anonymous_signup_button)
      signUpButton.setOnClickListener(this::openSignUp)
      anonymousEduView = viewToInflate
      headerShareProfileButton.visibility = View.GONE
    }

    metricBar.onMetricClickListener = this::onMetricClicked

    headerViewHistoryButton.setOnClickListener(this::openViewHistory)
  }

  // Satisfies TabContent by exposing this view itself.
  override val view: ProfilePageView = this

  /** Shows the confirm-email banner while the account's email is not confirmed, else hides it. */
  private fun bindConfirmEmail() {
    // Called from init and again on every UserUpdateEvent, so it must tolerate being run
    // repeatedly.
    val account = FlipboardManager.instance.currentUser.findAccount("flipboard")
    // Counts as unconfirmed only when an email exists and confirmedEmail is exactly false; a null
    // userService or null flag keeps the banner hidden.
    val unconfirmed = account?.email != null && account.userService?.confirmedEmail == false
    // The null check matters because an inflated ViewStub is gone from the hierarchy, so a second
    // lookup would not find it.
    if (unconfirmed && confirmEmailView == null) {
      confirmEmailView = (findViewById<ViewStub>(AppResources.id.profile_page_confirm_email).inflate() as ConfirmEmailHeaderView)
        .also { it.setActivity(getActivity()) }
    }
    confirmEmailView?.visibility = if (unconfirmed) View.VISIBLE else View.GONE
  }

  // When the user has no uid this returns before showing the sheet or logging the tap event.
  private fun showFollowersSheet(context: Context) {
    val bottomSheetDialog = BottomSheetDialog(context)
    val userId = FlipboardManager.instance.currentUser.uid ?: return
    bottomSheetDialog.setContentView(FollowersView(context, userId).getRootView())
    bottomSheetDialog.show()
    UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
  }

  private fun openSettings(view: View) {
    FLPreferenceActivity.openSettings(context)
  }

  private fun openFindFriends(view: View) {
    // Does nothing when the current user has no uid.
    val userId = FlipboardManager.instance.currentUser.uid ?: return
    ActivityNavigator.openFindPeople(getActivity(), userId, "profile")
  }

  // Shares only when a flipboard account exists, and only then is onShareProfile invoked.
  private fun shareProfile(view: View) {
    val user = FlipboardManager.instance.currentUser
    user.findAccount("flipboard")?.let {
      val section = Section(it)
      SectionActions.performShare(
        SectionNavParams(getActivity(), section, "profile"),
        ShareInfo.SectionShare(section)
      )
      onShareProfile()
    }
  }

  // Anonymous users see no metric tabs. Signed-in users have articles, favorite and videos hidden,
  // so of the five metrics added in init only magazineCount and packageCount are shown.
  private fun isVisibleTab(tabId: String?): Boolean {
    return if (FlipboardManager.instance.currentUser.isAnonymous) {
      false
    } else {
      when (tabId) {
        "articles" -> false
        "favorite" -> false
        "videos" -> false
        else -> true
      }
    }
  }

  // Reached from the sign-up flow; after a completed login it resets to the magazines page and
  // reloads all profile data.
  private fun onLoginResult(loginResult: LoginResult) {
    if (loginResult.isSignUpOrLoginCompleted) {
      showContentPage(ContentPage.MAGAZINES, true)
      loadProfileMetrics()
    }
  }

  // The commentary id is built from the uid; for uid 42 it is flipboard-_posts_:m:42-0.
  private fun loadProfileMetrics() {
    val commentaryId: String =
      "flipboard-_posts_:m:" + FlipboardManager.instance.currentUser.uid + "-0"

    FlipboardManager.instance.fetchCommentary(listOf(commentaryId)) { result ->
      onProfileMetricsLoaded(result)
    }

    // Both list loads run alongside the commentary fetch and each returns early for anonymous
    // users.
    loadMagazines(null)
    loadStoryboards()
  }

  // A null or empty metrics list returns without touching views, so the cached counts stay on
  // screen.
  private fun onProfileMetricsLoaded(result: CommentaryResult<FeedItem>) {
    val profileMetrics: List<Metric>? = result.profileMetrics?.filterNotNull()

    if (profileMetrics.isNullOrEmpty()) {
      return
    }

    val self = this

    // post queues the update on the view's UI thread, where the metric bar and header are changed.
    post {
      self.applyProfileMetrics(profileMetrics)
    }
  }

  private fun applyProfileMetrics(profileMetrics: List<Metric>) {
    // magazineCount is dropped because it comes from the loaded lists (onMagazinesLoaded,
    // updateMagazineCount); follow is dropped as well.
    val enabledMetrics: List<Metric> =
      profileMetrics.filter { 
        it.type != "follow" && it.type != "magazineCount" 
      }

    for (metric: Metric in enabledMetrics) {
      // Types without a branch are ignored. follower goes to the header text and is not cached;
      // the other four are cached and then shown.
      when (metric.type) {
        "favorite" -> {
          prefs.edit().putInt("local_like_count", metric.raw).apply()
          metricBar.updateMetric(metric)
        }

        "follower" -> {
          profileHeaderView.setFollowersCount(AuthorTextBuilder.buildMetricText(context, metric))
        }

        "packageCount" -> {
          prefs.edit().putInt("local_storyboard_count", metric.raw).apply()
          metricBar.updateMetric(metric, true)
        }

        "videos" -> {
          prefs.edit().putInt("local_video_count", metric.raw).apply()
          metricBar.updateMetric(metric, true)
        }

        "articles" -> {
          prefs.edit().putInt("local_flip_count", metric.raw).apply()
          metricBar.updateMetric(metric)
        }
      }
    }
  }

  // Returns false when the page is unchanged and not forced; onMetricClicked uses that false to
  // refresh the current page instead.
  private fun showContentPage(page: ContentPage, force: Boolean = false): Boolean {
    if (!force && contentPage == page) {
      return false
    }

    // Logged only on a real change, so the forced same-page call in init submits no event.
    if (contentPage != page) {
      UsageEvent.create(page.usageType, UsageEvent.EventCategory.profile).submit()
    }

    contentPage = page
    // The create FAB shows only on the magazines page for a signed-in user.
    galleNexFab.visibility =
      if (page != ContentPage.MAGAZINES || FlipboardManager.instance.currentUser.isAnonymous) View.GONE else View.VISIBLE
    metricBar.selectedMetric = page.metricType
    viewFlipper.displayedChild = page.index
    return true
  }

  // The name passed in is scrolled to after the grid is filled, so a new magazine or board comes
  // into view.
  private fun loadMagazines(newlyAddedMagazineToScrollTo: String?) {
    val user = FlipboardManager.instance.currentUser
    if (user.isAnonymous) {
      return
    }

    // Magazine lists are read from the user before the request; only the custom feeds come from
    // the boards fetch.
    val userMagazines: List<Magazine> = user.magazines
    val contributorMagazines: List<Magazine> = user.contributorMagazines
    var customFeeds: List<TocSection> = listOf()

    // onMagazinesLoaded runs in doOnComplete, so if the fetch errors instead of completing, the
    // grid and count are left as they were.
    RxUtils.subscribeOnIo(
      RxUtils.observeOnMain(FlipboardManager.instance.userService.fetchBoards())
    )
      .doOnNext { boardsResponse ->
        // Custom feeds are boards that are not rooted in a topic
        customFeeds = boardsResponse.results.filter {
          // For example, a board with boardId b1, remoteid r1 and no root topic is kept, while one
          // whose rootTopic has a remoteid is dropped.
          !it.boardId.isNullOrEmpty() &&
          it.remoteid.isNotEmpty() &&
          it.rootTopic?.remoteid == null
        }
      }
      .doOnComplete {
        onMagazinesLoaded(
          userMagazines,
          contributorMagazines,
          customFeeds,
          newlyAddedMagazineToScrollTo
        )
      }
      .subscribe(EmptyConsumer())
  }

  private fun onMagazinesLoaded(
    userMagazines: List<Magazine>,
    contributorMagazines: List<Magazine>,
    customFeeds: List<TocSection>,
    newlyAddedMagazineToScrollTo: String?
  ) {
    magazineGrid.setData(userMagazines, contributorMagazines, customFeeds)

    if (newlyAddedMagazineToScrollTo != null) {
      magazineGrid.scrollTo(newlyAddedMagazineToScrollTo)
    }
    // Sums all three lists: 3 own, 1 contributed and 2 custom feeds give 6.
    metricBar.updateMetricCount(
      "magazineCount",
      userMagazines.size + contributorMagazines.size + customFeeds.size
    )
  }

  private fun loadStoryboards() {
    val user = FlipboardManager.instance.currentUser
    if (user.isAnonymous) {
      return
    }

    // Runs after the anonymous check, so anonymous users trigger no request.
    val source = FlipboardManager.instance.userService.getApiService().getStoryboardPackages()

    RxUtils.subscribeOnIo(
      RxUtils.observeOnMain(source)
    ).doOnNext { listStoryboardsResponse ->
      val sections = listStoryboardsResponse.packages?.mapNotNull { it.toTocSection() } ?: emptyList()
      storyboardsGrid.setSections(sections)
    }.subscribe(EmptyConsumer())
  }

  // Reloads only the page currently shown.
  fun refreshContent() {
    when (contentPage) {
      ContentPage.MAGAZINES -> magazineGrid.refresh()
      ContentPage.STORYBOARDS -> storyboardsGrid.load()
    }
  }

  // Every entry into the tab refetches metrics and both lists, besides logging the entry.
  override fun onEnter(targetSubTabId: String?, navFrom: String?) {
    val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile)
    event.set(UsageEvent.CommonEventData.nav_from, navFrom)
    event.submit()
    loadProfileMetrics()
    ViewHistoryHelper.showEduIfNeeded(headerViewHistoryButton)
  }

  override fun onReset() {

  }

  // Subscriptions are bound to this view through LifecycleBinder and are made again on each
  // attach.
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    val self = this

    LifecycleBinder.bind(
      RxUtils.subscribeOnIo(RxUtils.observeOnMain(LaunchFlow.stateSubject.observable))
        .doOnNext { launchState ->
          profileHeaderView.bindAccount(context)
          // Once sign-up details are complete, the prompt is removed, the magazines page is forced
          // back into sync and the share button returns.
          if (!SignInManager.isPendingAccountDetails) {
            val viewToRemove = self.anonymousEduView
            if (viewToRemove != null) {
              (viewToRemove.parent as ViewGroup).removeView(viewToRemove)
              self.showContentPage(ContentPage.MAGAZINES, true)
              self.anonymousEduView = null
              self.headerShareProfileButton.visibility = View.VISIBLE
            }
          }
        },
      this
    ).subscribe()


    // Each event type chooses which part to refresh; magazine-related events pass the id to scroll
    // to.
    LifecycleBinder.bind(
      RxUtils.subscribeOnIo(User.globalEvents())
        .doOnNext { event ->
          when (event) {
            is SectionUpdateEvent -> self.loadMagazines(event.magazineId)
            is BoardCreatedEvent -> self.loadMagazines(event.boardRemoteId)
            is ItemEvent -> self.loadMagazines(event.magazineId)
            is RefreshEvent -> self.loadMagazines(null)
            is FollowingChangedEvent -> {
              // Shows the section count minus one; for example 5 sections give 4.
              self.metricBar.updateMetricCount(
                "follow",
                (FlipboardManager.instance.sections.size) - 1
              )
            }

            is UserUpdateEvent -> {
              self.profileHeaderView.bindAccount(self.context)
              self.bindConfirmEmail()
            }

            is UserScopedService -> {
              self.metricBar.updateMetricCount("favorite", self.prefs.getInt("local_like_count", 0))
              self.metricBar.updateMetricCount("articles", self.prefs.getInt("local_flip_count", 0))
            }
          }
        },
      this
    ).subscribe()
  }

  // Both header callbacks open the same Account settings page.
  private fun openAccountSettings(context: Context) {
    FLPreferenceActivity.openSettingsPage(context, FLPreferenceActivity.Page.Account)
  }

  private fun openAccountSettingsFromName(context: Context) {
    FLPreferenceActivity.openSettingsPage(context, FLPreferenceActivity.Page.Account)
  }

  private fun openMagazineCreator(view: View) {
    // Requires the hosting context to be a FlipboardActivity; any other context fails the cast.
    showMagazineCreationChooser(context as FlipboardActivity, false, "profile")
  }

  private fun openTocSection(tocSection: TocSection) {
    // A null remoteid is replaced by an empty string before navigating.
    SectionLinkNavigator.forRemoteId(tocSection.remoteid ?: "", tocSection.feedType, tocSection.title, tocSection.service).open(context, "profile")
  }

  private fun openSignUp(view: View) {
    // The result comes back through onLoginResult.
    AccountLoginActivity.startForResult(
      getActivity(),
      "profile",
      startWithSignUp = false,
      requestCode = 1234,
      callback = this::onLoginResult
    )
  }

  // Anonymous users' taps are ignored.
  private fun onMetricClicked(metricType: String) {
    val self = this
    val user = FlipboardManager.instance.currentUser
    if (user.isAnonymous) {
      return
    }

    when (metricType) {
      "packageCount" -> {
        // A tap on the page already shown makes showContentPage return false, which reloads the
        // storyboards instead.
        if (!self.showContentPage(ContentPage.STORYBOARDS)) {
          self.storyboardsGrid.load()
        }
      }

      "magazineCount" -> {
        if (!self.showContentPage(ContentPage.MAGAZINES)) {
          self.magazineGrid.refresh()
        }
      }

      "articles" -> {
        UsageEvent.create(UsageEvent.EventAction.tap_adds, UsageEvent.EventCategory.profile).submit()
        val account =
          FlipboardManager.instance.currentUser.findAccount("flipboard")
        if (account != null) {
          val section = Section(account)
          SectionLinkNavigator.forSection(section).open(self.context, "profile")
        }
      }

      "videos" -> {
        // Builds the videos list id from the uid; for uid 42 it is flipboard/list%2Fvideos%2F42.
        user.uid?.let { userId ->
          val url = "flipboard/list%2Fvideos%2F" + userId
          SectionLinkNavigator.forRemoteId(url).open(getActivity(), "profile")
        }
      }

      "favorite" -> {
        UsageEvent.create(UsageEvent.EventAction.tap_likes, UsageEvent.EventCategory.profile).submit()
        user.uid?.let { userId ->
          ActivityNavigator.openLikes(self.context, userId, "profile")
        }
      }
    }
  }

  // Inner so it can use the view's context for navigation; Create and Empty items do nothing here.
  private inner class MagazineGridClickListener : MagazineGrid.Listener {
    override fun onMagazineGridItemClick(magazineGridItem: MagazineGridItem) {
      when (magazineGridItem) {
        is MagazineGridItem.Create -> {
          // no-op
        }

        is MagazineGridItem.Empty -> {
          // no-op
        }

        is MagazineGridItem.Magazine -> {
          ActivityNavigator.openMagazine(context, magazineGridItem.magazine, "profile")
        }

        is MagazineGridItem.Section -> {
          val tocSection = magazineGridItem.section
          // Same navigation as openTocSection, with a null remoteid becoming an empty string.
          val navigator = SectionLinkNavigator.forRemoteId(tocSection.remoteid ?: "", tocSection.feedType, tocSection.title, tocSection.service)
          navigator.open(context, "profile")
        }
      }
    }
  }

  // Opens the history screen and logs the tap with the same nav_from label.
  private fun openViewHistory(view: View) {
    ViewHistoryActivity.start(context, "profile_icon_button")
    val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
    event.set(UsageEvent.CommonEventData.nav_from, "profile_icon_button")
    event.submit()
  }

  // Adds the grid's reported count to the user's own magazines; 4 magazines and a count of 2 show
  // 6.
  private fun updateMagazineCount(count: Int) {
    metricBar.updateMetricCount(
      "magazineCount",
      FlipboardManager.instance.currentUser.magazines.size + count
    )
  }
}
