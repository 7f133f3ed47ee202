/*
 * Connects to the device's Custom Tabs provider, opens articles in a Custom Tab and records how
 * long each one was viewed. bind starts an asynchronous service connection whose callback stores a
 * session in customTabsClient. openCustomTab needs that session: it saves the article's
 * identifiers through CustomTabsDataStore, builds the toolbar and menu through CustomTabsActions,
 * and launches the URL. NavigationCallback reads the stored identifiers back on TAB_SHOWN and
 * TAB_HIDDEN to log the view and its duration, and those two events share the connectedAt stamp.
 * Toolbar clicks come back to handleCoreAction through the callback stored in CustomTabsActions.
 */
package app.customtabs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.graphics.drawable.toBitmap
import app.settings.ExperimentalSettingsFragment
import app.settings.ItemDisplayModeFragment
import com.flipboard.customTabs.CustomTabsData
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.CommentInfo
import flipboard.gui.section.FlipInfo
import flipboard.gui.section.InteractionStates
import flipboard.gui.section.InteractionType
import flipboard.gui.section.LikeInfo
import flipboard.gui.section.MastodonBoostInfo
import flipboard.gui.section.SectionActions
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.SectionViewDuration
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.ServiceKind
import flipboard.history.ViewHistoryHelper
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getServiceIdForItem
import flipboard.social.IntentShareActivity
import com.flipboard.data.models.ArticleItem
import referrer.getReferrer
import ui.ViewUtils
import usage.UsageEventFactory
import util.AppLifecycle
import customfeed.WebdomainHelper

object CustomTabsLauncher {

    /**
     * Elapsed-realtime stamp from the last TAB_SHOWN whose item was found; TAB_HIDDEN subtracts it
     * to get the time spent.
     */
    private var connectedAt: Long? = null
    /**
     * Provider package from the last bind call that found one.
     */
    var packageName: String? = null
        private set
    /**
     * Null until the service connects, and null again after it disconnects; both openCustomTab and
     * CustomTabsActions.handleClick depend on it.
     */
    var customTabsClient: CustomTabsSession? = null
        private set

    private val connection: CustomTabsServiceConnection =
        CustomTabsConnection()

    private class CustomTabsConnection : CustomTabsServiceConnection() {
        override fun onServiceDisconnected(name: ComponentName) {
            customTabsClient = null
        }

        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            // Warms up the browser, with no flags, before creating the session.
            client.warmup(0L)
            // The session carries NavigationCallback, so every tab opened through it reports show
            // and hide events here.
            customTabsClient = client.newSession(NavigationCallback())
        }

        private class NavigationCallback : CustomTabsCallback() {
            override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                when (navigationEvent) {
                    // Logs only when the stored section and item can still be found;
                    // AppLifecycle.onNavigationStart runs in every case.
                    CustomTabsCallback.TAB_SHOWN -> {
                        val dataModel = CustomTabsDataStore.getData()
                        if (dataModel != null) {
                            val account = FlipboardManager.instance.user
                            val section = account.getSectionById(dataModel.sectionRemoteId)
                            if (section != null) {
                                val item = section.findItem(dataModel.itemId)
                                if (item != null) {
                                    // Stamped when the tab is shown rather than at launch, so the
                                    // duration covers the time the tab was actually on screen.
                                    connectedAt = SystemClock.elapsedRealtime()
                                    UsageEventFactory.logItemViewClose(
                                        item = item,
                                        section = section,
                                        nav_from = dataModel.navFrom,
                                        nav_from_page = null,
                                        nav_from_info = null,
                                        nav_position = dataModel.position,
                                        isNavFromItemPromoted = dataModel.isNavFromItemPromoted
                                    )
                                    ViewHistoryHelper.createAndInsertViewHistoryItem(item)
                                }
                            }
                        }
                        AppLifecycle.onNavigationStart()
                    }

                    CustomTabsCallback.TAB_HIDDEN -> {
                        val dataModel = CustomTabsDataStore.getData()
                        if (dataModel != null) {
                            val account = FlipboardManager.instance.user
                            val section = account.getSectionById(dataModel.sectionRemoteId)
                            if (section != null) {
                                val item = section.findItem(dataModel.itemId)
                                if (item != null) {
                                    // Keeps only durations from 1 ms up to just below
                                    // MAX_VALID_TIME_MS and reports 0 otherwise. For example,
                                    // shown at 10,000 and hidden at 70,000 gives 60,000 ms, while
                                    // a missing stamp or a 13-hour gap gives 0.
                                    val durationMs = connectedAt
                                        ?.let { connectedAt -> SystemClock.elapsedRealtime() - connectedAt }
                                        ?.takeIf { it in 1 until MAX_VALID_TIME_MS }
                                        ?: 0L
                                    // The same duration goes both to the section tracker and to
                                    // the item-view event.
                                    SectionViewUsageTracker.tracker.track(
                                        SectionViewDuration(
                                            section.remoteId,
                                            durationMs
                                        )
                                    )
                                    UsageEventFactory.logItemView(
                                        item = item,
                                        section = section,
                                        is_ad = false,
                                        nav_method = 1,
                                        grid_column_number = 0,
                                        time_spent_ms = durationMs,
                                        nav_from = dataModel.navFrom,
                                        nav_from_page = null,
                                        reader_mode = false,
                                        nav_position = dataModel.position,
                                        isNavFromItemPromoted = dataModel.isNavFromItemPromoted
                                    )
                                }
                            }
                        }
                        // Pairs with the onNavigationStart call made on TAB_SHOWN.
                        AppLifecycle.onNavigationEnd()
                    }
                }
            }
        }
    }

    /**
     * Passing null to getPackageName lets the library pick from the installed providers; when none
     * is found, nothing is bound and packageName keeps its old value.
     */
    fun bind(context: Context) {
        val packageName = CustomTabsClient.getPackageName(context, null)
        if (packageName != null) {
            this.packageName = packageName
            CustomTabsClient.bindCustomTabsService(
                context,
                packageName,
                connection
            )
        }
    }

    /**
     * Needs both a connected session and the user setting; neither one is enough alone.
     */
    fun isCustomTabsAvailable(): Boolean {
        return customTabsClient != null && ItemDisplayModeFragment.customTabsEnabled
    }

    fun openCustomTab(
        activity: FlipboardActivity,
        section: Section,
        item: ArticleItem<FeedItem>,
        navFrom: String,
        positionInRoundUpCarousel: Int,
        isNavFromItemPromoted: Boolean
    ): Boolean {
        // The connection completes asynchronously, so a call that starts binding usually finds no
        // session yet and returns false; later calls can succeed once the connection callback has
        // run.
        if (customTabsClient == null) {
            bind(activity)
        }

        val client = customTabsClient ?: return false

        // Saved before launch so that NavigationCallback can find the section and item when the
        // tab is shown and hidden.
        CustomTabsDataStore.setData(
            CustomTabsData(
                sectionRemoteId = section.remoteId,
                itemId = item.id,
                navFrom = navFrom,
                position = positionInRoundUpCarousel,
                isNavFromItemPromoted = isNavFromItemPromoted
            )
        )

        val interactionStates = InteractionStates()
        val serviceId = getServiceIdForItem(item.legacyItem)
        // An item without a service id is treated as a flipboard item.
        interactionStates.mode = ServiceKind.fromServiceId(serviceId ?: "flipboard")
        // For sections with social features enabled, the flag changes how likes and flips are
        // counted, and the like and flip states are marked not visible.
        val isMagazine = section.isSocialEnabled
        val commentary = item.legacyItem.commentary
        interactionStates.likeState.count = commentary.likeCount(isMagazine)
        interactionStates.commentState.count = commentary.commentCount()
        interactionStates.flipState.count = commentary.shareCount(isMagazine)
        interactionStates.likeState.isSelected = item.legacyItem.isLiked()
        interactionStates.likeState.isEnabled =
            item.legacyItem.isLikeableByUser(FlipboardManager.instance.user)
        interactionStates.likeState.isVisible = !isMagazine
        interactionStates.flipState.isEnabled = item.legacyItem.canShareLink
        interactionStates.flipState.isVisible = !isMagazine
        interactionStates.shareState.isEnabled = item.legacyItem.canShareUrl()
        val builder = CustomTabsIntent.Builder(client)
        // The custom slide animations are used only on phones; other devices get the browser's
        // defaults.
        if (FlipboardManager.instance.isPhone) {
            builder.setStartAnimations(
                activity,
                R.anim.slide_in_from_end,
                R.anim.stack_push
            )
            builder.setExitAnimations(
                activity,
                R.anim.stack_pop,
                R.anim.slide_out_to_end
            )
        }
        // Menu items are added first, then applyCoreActions stores the states and click handler
        // that later toolbar clicks use.
        val intent =
            builder.setShowTitle(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(Color.BLACK)
                        .build()
                )
                .setCloseButtonIcon(
                    ViewUtils.tintDrawable(
                        ViewUtils.getDrawable(activity, R.drawable.ic_arrow_back),
                        Color.WHITE
                    ).toBitmap()
                )
                .let { builder2 -> CustomTabsActions.addMenuItems(builder2, activity, item.legacyItem.service, interactionStates.mode) }
                .let { builder2 ->
                    CustomTabsActions.applyCoreActions(
                        builder = builder2,
                        context = activity,
                        coreActionStates = interactionStates,
                        onCoreActionClick = createActionHandler(
                            activity,
                            section,
                            item,
                            navFrom
                        )
                    )
                }
                .build()
        // Passes the item's referrer to the browser through the standard referrer extra.
        intent.intent.putExtra(
            Intent.EXTRA_REFERRER,
            getReferrer(item)
        )

        // Get the URL of the page to view in the Custom Tab
        val url: Uri = Uri.parse(item.url)
        intent.launchUrl(activity, url)
        // Records the source domain only when the experimental webdomain setting is on.
        if (ExperimentalSettingsFragment.isWebdomainEnabled()) {
            WebdomainHelper.addEvent(activity, item.legacyItem.sourceDomain)
        }

        // True means the tab was launched.
        return true
    }

    /**
     * Captures the tab's activity, section, item and navFrom, so callbacks from CustomTabsActions
     * need to pass only the interaction type.
     */
    private fun createActionHandler(
        activity: FlipboardActivity,
        section: Section,
        item: ArticleItem<FeedItem>,
        navFrom: String
    ): (InteractionType) -> Unit {
        return { action ->
            handleCoreAction(
                activity = activity,
                section = section,
                navFrom = navFrom,
                item = item,
                action = action
            )
        }
    }

    private fun handleCoreAction(
        activity: FlipboardActivity,
        section: Section,
        navFrom: String,
        item: ArticleItem<FeedItem>,
        action: InteractionType
    ) {
        // Built for each action, so every action uses the same activity, section and navFrom as
        // the launch.
        val navParams = SectionNavParams(activity, section, navFrom)
        when (action) {
            InteractionType.LIKE -> SectionActions.performLike(
                navParams,
                LikeInfo.Item(item.legacyItem, callback = null)
            )

            InteractionType.COMMENT -> SectionActions.performComment(
                navParams,
                CommentInfo.Item(item.legacyItem),
                true
            )

            InteractionType.FLIP -> SectionActions.openFlip(
                navParams,
                FlipInfo.ItemInfo(item.legacyItem, topicName = item.legacyItem.topicName)
            )

            // Share starts the app's share activity directly instead of going through a section
            // action.
            InteractionType.SHARE -> activity.startActivity(
                IntentShareActivity.createIntent(
                    activity,
                    section,
                    item,
                    navFrom
                )
            )

            // External repost reuses the flip flow but also passes the item's service along with
            // the topic name.
            InteractionType.EXTERNAL_REPOST -> SectionActions.openFlip(
                navParams,
                FlipInfo.ItemInfo(item.legacyItem, item.legacyItem.service, item.legacyItem.topicName)
            )

            InteractionType.MASTODON_BOOST -> SectionActions.performMastodonBoost(
                navParams,
                MastodonBoostInfo(item.legacyItem)
            )
        }
    }

    /**
     * Exclusive upper bound for a counted view, 43,200,000 ms; longer gaps are recorded as 0.
     */
    private const val MAX_VALID_TIME_MS: Long = 12 * 60 * 60 * 1000 // 12 hours.
}
