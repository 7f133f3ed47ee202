/*
 * Shows one feed item or URL full screen, with a top bar, a bar of social actions and an optional
 * banner ad. Image items get an image viewer; everything else gets a web view driven by
 * ContentPresenter. onCreate checks the launch (restore age, section, network), resolves the item
 * from the section or from saved state, logs the open, inflates the layout and builds the content
 * view, then wires the buttons, action states and ad. ContentPresenter callbacks (URL change,
 * reader check, web enter, time spent) update button states and submit usage events. Reading time
 * builds up between onResume and onPause and is reported once, from onDestroy, by
 * recordItemViewed.
 */
package flipboard.activities

import flipboard.service.AdMetricsReporter
import ads.AdQueryConfig
import ads.AdSize
import ads.AdsRepository
import usage.UsageEventFactory
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.activities.AvatarChooserComponent
import app.consent.ConsentManager
import detail.ContentPresenter
import app.di.ActivityComponent
import detail.ImageViewerView
import util.DeviceInfo
import app.settings.ExperimentalSettingsFragment
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.OverflowMenu
import flipboard.gui.bindView
import flipboard.gui.section.InteractionType
import flipboard.gui.section.LikeInfo
import flipboard.gui.section.MastodonBoostInfo
import flipboard.gui.section.CommentInfo
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.FeedItemMenus
import flipboard.gui.section.FlipInfo
import flipboard.gui.section.SectionActions
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.SectionTimeSpentEvent
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.ServiceKind
import flipboard.gui.section.ShareInfo
import flipboard.json.JsonParser
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.AppSettings
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageSaver
import flipboard.util.Logger
import flipboard.util.ReadTimer
import ads.CrashReporter
import ads.FeedItemExtensions.resolveReferredItem
import helpers.ReaderModeHelper
import flipboard.history.ViewHistoryHelper
import ads.canSaveFeedImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ui.ViewUtils

/**
 * Injection must run first in onCreate, because ad setup and the lazy refresh interval read
 * adsRepository.
 */
class DetailActivity : BaseActivity() {
    /**
     * Set by injectDetailActivity at the start of onCreate, before super.onCreate, so every later
     * step can use it.
     */
    lateinit var adsRepository: AdsRepository
    private val backButton: View by bindView(R.id.detail_action_back)
    private val sourceDomainTextView: TextView by bindView(R.id.detail_source_domain)
    private val readerViewButton: ImageView by bindView(R.id.detail_action_reader_mode)
    private val overflowButton: ImageView by bindView(R.id.detail_action_overflow)
    private val progressBar: ProgressBar by bindView(R.id.detail_loading_progress)
    private val adContainerView: ViewGroup by bindView(R.id.detail_ad_container)
    private val coreActionsBar: CoreActionsBar by bindView(R.id.detail_core_actions_bar)
    /**
     * Read from the intent and passed to every item usage event. It stays -1 when the launch names
     * no carousel position.
     */
    private var positionInRoundUp: Int = -1
    private var section: Section? = null
    private var item: FeedItem? = null
    /**
     * Updated by onUrlChanged. While false, updateCoreActionStates zeroes the counts and disables
     * like and comment, and the overflow menu leaves out saving the image.
     */
    private var isOriginalUrl: Boolean = true
    /**
     * Last result reported by onReaderDocumentChecked.
     */
    private var isReaderDocumentValid: Boolean = false
    /**
     * Set to true by onReaderModeClicked and reported in the item-view event.
     */
    private var readerModeActive: Boolean = false
    /**
     * Assigned in onCreate from the flipboard_nav_from extra, or "unknown" when it is absent.
     * Being lateinit, it must be set before any usage event reads it.
     */
    lateinit var navFrom: String
    /**
     * Uptime at the last onResume, or at the last report from recordItemViewed. onPause measures
     * the visible interval from this value.
     */
    private var resumedAtMillis: Long = 0
    /**
     * Sum of the resumed intervals, in milliseconds of SystemClock.elapsedRealtime.
     * recordItemViewed reports it and then resets it to 0.
     */
    private var timeSpentMillis: Long = 0
    /**
     * When true, repeated vertical over-scroll closes the page, and the overflow menu drops the
     * show-less and flag entries.
     */
    private var openedFromBriefing: Boolean = false
    /**
     * Set only for image items, so that finish swaps the exit animation for a fade-out.
     */
    private var useFadeOutTransition: Boolean = false
    /**
     * A promoted item never requests a banner ad, and the flag is carried into the usage events.
     */
    private var isPromotedItem: Boolean = false
    /**
     * The banner currently shown. It is destroyed when a new ad replaces it and in onDestroy, and
     * it follows onPause and onResume.
     */
    private var adView: AdManagerAdView? = null
    private var contentPresenter: ContentPresenter? = null
    /**
     * Posting to the bar runs the refresh on the UI thread. The feedItem argument is ignored; the
     * current item is read again.
     */
    private val commentaryChangedObserver: FeedItem.CommentaryChangedObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(feedItem: FeedItem) {
            coreActionsBar.post {
                updateCoreActionStates(item, isOriginalUrl)
            }
        }
    }
    /**
     * Sent with each query and then incremented, so the first query passes 0, the first refresh 1,
     * and so on.
     */
    private var adQueryCount = 0

    /**
     * Passed to logItemView, then reset to false after each report.
     */
    private var itemViewRecorded = false
    /**
     * Attached to the presenter in setupContentView, and drives the loading bar from web progress.
     */
    private val viewDelegates = object : ContentPresenter.Listener {
        // After an animation that ends at 100, the bar drops back to 0, so a finished load leaves
        // an empty bar instead of a full one.
        private val progressAnimationListener: AnimatorListenerAdapter = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (progressBar.progress == 100) {
                    progressBar.progress = 0
                }
            }
        }

        override fun onLoadStarted() {
            progressBar.progress = 0
        }

        override fun onProgressChanged(newProgress: Int) {
            // Each update animates from the bar's current value over 100 ms. For example, 40 then
            // 100 gives two animations, and only the one ending at 100 triggers the reset above.
            val progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", newProgress)
            progressAnimator.duration = 100
            progressAnimator.interpolator = DecelerateInterpolator()
            progressAnimator.addListener(progressAnimationListener)
            progressAnimator.start()
        }
    }

    /**
     * The repository is asked only once, on first use. A null result means no refresh is ever
     * scheduled.
     */
    private val adRefreshInterval: Long? by lazy {
        adsRepository.refreshInterval()
    }

    /**
     * Requests a banner sized to the container width and swaps it in. Each successful placement
     * schedules one more call of this same method, so ads keep refreshing until a query fails or
     * the scope is cancelled.
     */
    private suspend fun queryAndPlaceAd(adQueryConfig: AdQueryConfig, section: Section, feedItem: FeedItem?, containerWidthDp: Int) {
        // The log tag is the plain Logger tag for the main logger, and otherwise that tag followed
        // by this logger's name. The same pattern recurs in this class.
        if (log.isLoggable()) {
            Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[queryAndPlaceAd] querying ad...")
        }
        val newAdView = adsRepository.query(
            this,
            adQueryConfig,
            section,
            feedItem,
            containerWidthDp,
            50,
            false,
            if (feedItem != null) {
                // A metrics reporter is built only when a feed item exists. It is given the
                // current ad-personalization permission.
                AdMetricsReporter.create(feedItem, FlipboardManager.instance.isAdPersonalizationAllowed)
            } else null,
            adQueryCount++
        )
        // On success, the old ad is destroyed and removed before the new one is added, so the
        // container never holds two banners.
        if (newAdView != null) {
            adView?.let { previousAdView ->
                if (log.isLoggable()) {
                    Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[queryAndPlaceAd] removing previous ad")
                }
                previousAdView.destroy()
                adContainerView.removeAllViews()
            }
            if (log.isLoggable()) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[queryAndPlaceAd] placing new ad")
            }
            adView = newAdView
            adContainerView.addView(newAdView)
            // The refresh runs in lifecycleScope, so a pending delay is cancelled when the
            // activity is destroyed. A failed refresh schedules nothing more.
            adRefreshInterval?.let { refreshInterval ->
                lifecycleScope.launch {
                    if (log.isLoggable()) {
                        Log.d(
                            if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                            "[queryAndPlaceAd] scheduling refresh after " + refreshInterval + "ms"
                        )
                    }
                    delay(refreshInterval)
                    queryAndPlaceAd(adQueryConfig, section, feedItem, containerWidthDp)
                }
            }
        } else if (adView == null) {
            if (log.isLoggable()) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[queryAndPlaceAd] ad query failed")
            }
            adContainerView.visibility = View.GONE
        }
    }

    /**
     * Builds a query for one 320x50 size from the section id, the section's ad unit hint (which
     * may be null) and the personalization setting. The query itself waits for the first layout,
     * when the container's width is known.
     */
    private fun setupBannerAdView(section: Section, feedItem: FeedItem?) {
        val sectionId = section.sectionId
        val adHints = section.meta.adHints
        val adUnitId = adHints?.gamAdUnit?.unit_id
        val isAdPersonalizationAllowed = FlipboardManager.instance.isAdPersonalizationAllowed
        val adQueryConfig = AdQueryConfig(sectionId, adUnitId, isAdPersonalizationAllowed, listOf(AdSize._320x50))
        if (!isPromotedItem && adsRepository.canQuery(adQueryConfig)) {
            adContainerView.visibility = View.VISIBLE
            adContainerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removing the listener first makes it fire once. Later layout passes, such as
                    // the one caused by adding the ad, start no extra query chains.
                    view.removeOnLayoutChangeListener(this)
                    // Converts pixels to dp, truncating. For example, 1080 px at density 3.0 gives
                    // 360 dp.
                    val containerWidthDp = (adContainerView.width / resources.displayMetrics.density).toInt()
                    lifecycleScope.launch {
                        queryAndPlaceAd(adQueryConfig, section, feedItem, containerWidthDp)
                    }
                }
            })
        } else {
            adContainerView.visibility = View.GONE
        }
    }

    /**
     * Returns null when there is neither an item nor a URL, and onCreate then closes the activity.
     * Image items get an ImageViewerView. Anything else uses the web container with a
     * ContentPresenter, which is created only on this path.
     */
    private fun setupContentView(itemToLoad: FeedItem?, urlToLoad: String?): View? {
        if (itemToLoad == null && urlToLoad == null) {
            return null
        }
        val detailView: View
        if (itemToLoad?.isImage == true) {
            // dispatchTouchEvent changes swipe-back only when contentPresenter exists, so for
            // images it stays off.
            swipeBackEnabled = false
            useFadeOutTransition = true
            val imageViewerView = ImageViewerView(this, section, itemToLoad)
            detailView = imageViewerView
            // A single tap anywhere on the image closes the activity.
            imageViewerView.setOnSingleTapListener { finish() }
            findViewById<ViewGroup>(R.id.detail_content_container_image).apply {
                addView(imageViewerView)
                visibility = View.VISIBLE
            }
            adContainerView.setBackgroundResource(R.color.true_black)
        } else {
            findViewById<View>(R.id.detail_content_container_web).apply {
                detailView = this
                // Both detail layouts are expected to put an FLWebView at this id.
                val flWebView = (detailView as FLWebView)
                flWebView.visibility = View.VISIBLE
                // A given URL takes precedence over the item. The presenter is then built without
                // the item and loaded explicitly; otherwise it is built from the item.
                contentPresenter =
                    if (urlToLoad != null) {
                        ContentPresenter(this@DetailActivity, flWebView, section, createWebPresenterCallback()).apply {
                            load(urlToLoad)
                        }
                    } else {
                        ContentPresenter(this@DetailActivity, flWebView, section, itemToLoad, createWebPresenterCallback())
                    }
                adContainerView.setBackgroundResource(R.color.dark_mode_surface)
                progressBar.visibility = View.VISIBLE
                contentPresenter?.setListener(viewDelegates)
                if (openedFromBriefing) {
                    // The listener is attached only for launches from a briefing.
                    contentPresenter?.webView()?.overScrollListener = object : FLWebView.OverScrollListener {
                        var overScrollCount = 0

                        // Close the page once the user keeps over-scrolling vertically past the edge.
                        override fun onOverScroll(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
                            // Counts consecutive clamped-Y events, and any unclamped event resets
                            // the count. For example, after four clamped events and one free
                            // scroll, five more clamped events are needed to close.
                            if (clampedY) {
                                overScrollCount++
                                if (overScrollCount >= 5) {
                                    finish()
                                    // scrollY of 0 means the page sits at its top, so it slides
                                    // out downward. Otherwise it slides out upward.
                                    if (scrollY == 0) {
                                        overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom)
                                    } else {
                                        overridePendingTransition(R.anim.stay, R.anim.slide_out_to_top)
                                    }
                                }
                            } else {
                                overScrollCount = 0
                            }
                        }
                    }
                }
            }
        }
        return detailView
    }

    /**
     * The menu is rebuilt on each tap. Its URL is the presenter's current URL, falling back to the
     * item's sourceURL, and a blank URL drops the web entry.
     */
    private fun showOverflowMenu(view: View) {
        val menu = OverflowMenu(this, view)
        val feedItem = item
        val currentUrl = contentPresenter?.currentUrl() ?: feedItem?.sourceURL
        if (!currentUrl.isNullOrBlank()) {
            menu.addItemWithId(R.string.view_on_web_popover) {
                openInWebBrowser(currentUrl, feedItem)
            }
        }
        if (feedItem != null) {
            // Image saving is offered only while the item's own URL is showing and the item allows
            // it.
            if (isOriginalUrl && feedItem.canSaveFeedImage()) {
                menu.addItemWithId(R.string.save_image_to_device) {
                    saveImageToDevice(feedItem)
                }
            }
            val detailSection = section
            if (detailSection != null) {
                // Show-less needs a non-briefing launch, plus either a mutable item or the Boxer
                // app showing an edition section.
                if (!openedFromBriefing && (feedItem.canMute || (FlipboardManager.instance.isBoxerApp && detailSection.isEdition))) {
                    menu.addItemWithId(R.string.show_less_like_this) {
                        showLessLikeThis(feedItem, detailSection)
                    }
                }
                if (!openedFromBriefing) {
                    // Flagging needs a known section and is hidden for briefing launches.
                    menu.addItemWithId(R.string.flag_inappropriate) {
                        flagInappropriate(feedItem, detailSection)
                    }
                }
            }
        }
        menu.show()
    }

    /**
     * Opens the URL externally first. The tap_view_on_web event is logged only when a feed item
     * exists.
     */
    private fun openInWebBrowser(urlToOpen: String, feedItem: FeedItem?) {
        DeviceInfo.openInExternalApp(this, Uri.parse(urlToOpen))
        feedItem?.let { item ->
            val usageEvent = UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, item, item.service)
            usageEvent.set(UsageEvent.CommonEventData.nav_from, "detail")
            usageEvent.submit()
        }
    }

    private fun saveImageToDevice(feedItem: FeedItem) {
        ImageSaver.save(this, feedItem, section)
    }

    private fun showLessLikeThis(feedItem: FeedItem, section: Section) {
        val feedbackText = FeedItemMenus.buildReasonText(this, feedItem, section, "detail")
        FeedItemMenus.showLessSheet(this, feedItem, section, feedbackText, "detail")
    }

    private fun flagInappropriate(feedItem: FeedItem, section: Section) {
        FeedItemMenus.showReportSheet(this, feedItem, section, "detail")
    }

    /**
     * Reports the accumulated time minus the presenter timer's elapsed time. For example, 90000 ms
     * resumed with 30000 ms on the timer reports 60000. Values above 12 hours (43,200,000 ms) or
     * below zero are logged as non-fatal and sent as 0.
     */
    private fun recordItemViewed(item: FeedItem?) {
        if (item != null) {
            val elapsedTimeOnDocLoaded = contentPresenter?.timer()?.elapsed() ?: 0L
            var timeSpentMillis = timeSpentMillis - elapsedTimeOnDocLoaded
            if (timeSpentMillis > 1000L * 60 * 60 * 12 || timeSpentMillis < 0) {
                CrashReporter.logNonFatal(IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"), "time_spent=$timeSpentMillis")
                timeSpentMillis = 0
            }
            UsageEventFactory.logItemView(
                item,
                section,
                itemViewRecorded,
                1,
                0,
                timeSpentMillis,
                navFrom,
                null,
                readerModeActive,
                positionInRoundUp,
                isPromotedItem
            )
            // Resetting the counters and the resume mark means any later report covers only new
            // time.
            itemViewRecorded = false
            this.timeSpentMillis = 0
            resumedAtMillis = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Counts come from the item's commentary only while the original URL is showing, and are
     * otherwise 0. When commentary is null, the counts keep their previous values. Curator mode
     * (edition sections) hides like and flip.
     */
    private fun updateCoreActionStates(item: FeedItem?, isViewingOriginalUrl: Boolean) {
        val coreActionStates = coreActionsBar.coreActionStates
        val isCurator = section?.isEdition == true
        if (item != null) {
            val commentary = item.commentary
            if (commentary != null) {
                coreActionStates.likeState.count = if (isViewingOriginalUrl) commentary.likeCount(isCurator) else 0
                coreActionStates.commentState.count = if (isViewingOriginalUrl) commentary.commentCount() else 0
                coreActionStates.flipState.count = if (isViewingOriginalUrl) commentary.shareCount(isCurator) else 0
            }
        }
        // Both selected and enabled need the original URL and a matching item state. With no item,
        // both are false.
        coreActionsBar.coreActionStates.likeState.isSelected = isViewingOriginalUrl && item?.isLiked() == true
        coreActionStates.likeState.isEnabled = isViewingOriginalUrl && item?.isLikeableByUser(FlipboardManager.instance.currentUser) == true

        coreActionStates.likeState.isVisible = !isCurator

        // Active only for likeable items whose service is "activity", the same service that
        // onCoreActionClicked routes to the unfederated dialog.
        coreActionStates.likeState.isActive = item?.isLikeable == true && item.service == "activity"

        coreActionStates.commentState.isEnabled = isViewingOriginalUrl

        // With no item, flip stays enabled because onCoreActionClicked can still flip the
        // presenter's current URL.
        coreActionStates.flipState.isEnabled = item == null || item.canShareLink
        coreActionStates.flipState.isVisible = !isCurator
        coreActionStates.mastodonBoostState.isEnabled = item == null || item.canShareUrl()
    }

    /**
     * Image items hide the button. Otherwise it is shown and tinted white_75 when enabled and
     * white_30 when disabled.
     */
    private fun updateReaderModeButton(isEnabled: Boolean) {
        if (item?.isImage == true) {
            readerViewButton.visibility = View.GONE
        } else {
            readerViewButton.visibility = View.VISIBLE
            readerViewButton.isEnabled = isEnabled
            readerViewButton.setImageResource(R.drawable.ic_blnc_reader)
            ViewUtils.tintView(readerViewButton, ViewUtils.getColor(this, if (isEnabled) R.color.white_75 else R.color.white_30))
        }
    }

    private fun markItemRead(item: FeedItem?, section: Section?) {
        // Only readable items not yet read are marked. A second call with a null item follows, the
        // same call onDetachedFromWindow makes.
        if (item?.canRead == true && !item.isRead) {
            FlipboardManager.instance.apply {
                markItemRead(section, item)
                markItemRead(section, null)
            }
        }
    }

    /**
     * Each call returns a new callback bound to this activity. setupContentView hands one to the
     * presenter it creates.
     */
    private fun createWebPresenterCallback(): ReadTimer.Callback = object : ReadTimer.Callback {
        override fun onUrlChanged(url: String, isOriginalUrl: Boolean) {
            // An unparsable URL yields a null host and clears the label.
            sourceDomainTextView.text = url.toHttpUrlOrNull()?.host
            // Every URL change disables the reader button until the next reader-document check
            // re-enables it.
            updateReaderModeButton(false)
            this@DetailActivity.isOriginalUrl = isOriginalUrl
            updateCoreActionStates(item, isOriginalUrl)
        }

        override fun onReaderDocumentChecked(isReaderDocumentValid: Boolean) {
            this@DetailActivity.isReaderDocumentValid = isReaderDocumentValid
            // The button is enabled only when the page passed the check and reader mode is turned
            // on in settings.
            updateReaderModeButton(isReaderDocumentValid && ReaderModeHelper.isReaderModeEnabled())
            ReaderModeHelper.showEducationIfNeeded(this@DetailActivity, readerViewButton)
        }

        override fun onWebEnter() {
            // Logs link_webenter under the general category and adds the item to view history.
            // Nothing happens without an item.
            val feedItem = item
            if (feedItem != null) {
                val usageEvent = UsageEventFactory.createItemEvent(feedItem, section, navFrom, null, positionInRoundUp, isPromotedItem)
                usageEvent.eventCategory = UsageEvent.EventCategory.general
                usageEvent.eventAction = UsageEvent.EventAction.link_webenter
                usageEvent.submit()
                ViewHistoryHelper.createAndInsertViewHistoryItem(feedItem)
            }
        }

        override fun onWebViewTimeSpent(timeSpent: Long) {
            // Same as onWebEnter, but it logs link_webview and carries the web time reported by
            // the presenter.
            val feedItem = item
            if (feedItem != null) {
                val usageEvent = UsageEventFactory.createItemEvent(feedItem, section, navFrom, null, positionInRoundUp, isPromotedItem)
                usageEvent.eventCategory = UsageEvent.EventCategory.general
                usageEvent.eventAction = UsageEvent.EventAction.link_webview
                usageEvent.set(UsageEvent.CommonEventData.time_spent, timeSpent)
                usageEvent.submit()
                ViewHistoryHelper.createAndInsertViewHistoryItem(feedItem)
            }
        }
    }

    private fun onReaderModeClicked() {
        // Marks reader mode as used for the item-view report, whichever way the presenter toggles.
        readerModeActive = true
        contentPresenter?.toggleReaderMode()
        item?.let { feedItem ->
            val usageEvent = UsageEventFactory.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section, feedItem, feedItem.service)
            usageEvent.set(UsageEvent.CommonEventData.nav_from, "detail")
            usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode)
            usageEvent.submit()
        }
    }

    /**
     * Routes a tap on the action bar. countTapped means the count, not the icon, was tapped, and
     * it opens the matching comment flow.
     */
    private fun onCoreActionClicked(actionType: InteractionType, countTapped: Boolean, flagged: Boolean) {
        val navParams = SectionNavParams(this, section, "detail")
        when (actionType) {
            InteractionType.LIKE -> {
                val feedItem = item
                if (feedItem != null) {
                    // A flagged like on an "activity" item shows the unfederated dialog instead of
                    // liking.
                    if (flagged && feedItem.service == "activity") {
                        SectionActions.showUnfederatedLikeDialog(this)
                    } else if (countTapped) {
                        SectionActions.performLikeComment(navParams, CommentInfo.Item(feedItem))
                    } else {
                        SectionActions.performLike(navParams, LikeInfo.Item(feedItem, view = contentRoot()))
                    }
                }
            }
            InteractionType.COMMENT -> {
                val feedItem = item
                if (feedItem != null) {
                    SectionActions.performComment(navParams, CommentInfo.Item(feedItem))
                }
            }
            InteractionType.FLIP -> {
                val feedItem = item
                val currentUrl = contentPresenter?.currentUrl()
                // A count tap opens the flip-comment flow. The item itself is flipped when it is
                // an image or the page still shows its webUrl; otherwise the current URL is
                // flipped as a bare link. Nothing happens when there is no URL.
                if (countTapped && feedItem != null) {
                    SectionActions.performFlipComment(navParams, CommentInfo.Item(feedItem))
                } else if (feedItem != null && (feedItem.isImage || currentUrl == feedItem.webUrl)) {
                    SectionActions.openFlip(navParams, FlipInfo.ItemInfo(feedItem, topicName = feedItem.topicName))
                } else if (currentUrl != null) {
                    UsageEventFactory.createFlipUrlEvent(section, null, "detail").submit()
                    SectionActions.openFlip(navParams, FlipInfo.UrlInfo(currentUrl))
                }
            }
            InteractionType.SHARE -> {
                val feedItem = item
                val currentUrl = contentPresenter?.currentUrl()
                // && binds tighter than ||, so a new item holding only the current URL is shared
                // when there is no item, or when a non-image item's webUrl differs from the page
                // shown.
                val shareItem = if (feedItem == null || !feedItem.isImage && currentUrl != feedItem.webUrl) {
                    FeedItem().apply {
                        sourceURL = contentPresenter?.currentUrl()
                    }
                } else {
                    feedItem
                }
                SectionActions.performShare(navParams, ShareInfo.Item(shareItem))
            }
            InteractionType.EXTERNAL_REPOST -> {
                val feedItem = item
                if (feedItem != null) {
                    SectionActions.openFlip(navParams, FlipInfo.ItemInfo(feedItem, feedItem.service, feedItem.topicName))
                }
            }
            InteractionType.MASTODON_BOOST -> {
                val feedItem = item
                if (feedItem != null) {
                    SectionActions.performMastodonBoost(navParams, MastodonBoostInfo(feedItem))
                }
            }
        }
    }

    /**
     * Swipe-back is allowed only while the web view is scrolled fully left or more than one finger
     * is down. An IllegalArgumentException from dispatch is logged, and the event is reported as
     * unhandled.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        contentPresenter?.let {
            val webViewScrollX = it.webView()?.scrollX ?: 0
            swipeBackEnabled = webViewScrollX == 0 || ev.pointerCount > 1
        }
        try {
            return super.dispatchTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            log.e(e)
        }
        return false
    }

    override fun finish() {
        // Section time adds the running interval only when resumeTimestampMillis is positive. It
        // uses wall-clock time, unlike the item timer.
        section?.let {
            var timeSpent = accumulatedTimeMillis
            if (resumeTimestampMillis > 0) {
                timeSpent += System.currentTimeMillis() - resumeTimestampMillis
            }
            SectionViewUsageTracker.post(SectionTimeSpentEvent(it.sectionId, timeSpent))
        }
        setResult(3, Intent())
        super.finish()
        // The override must follow super.finish() to change this exit's animation.
        if (useFadeOutTransition) {
            overridePendingTransition(0, R.anim.fade_out)
        }
    }

    /**
     * Usage reporting sees the single item, or null when there is none.
     */
    override fun getItemsForUsage(): List<FeedItem>? = item?.let {
        listOf(it)
    }

    override fun getUsageType(): String = "item"

    override fun getCurrentSection(): Section? = section

    override fun onBackPressed() {
        contentPresenter?.let {
            // The presenter is asked first; a true result consumes the back press.
            if (it.onBackPressed()) {
                return
            }
        }

        if (supportFragmentManager.backStackEntryCount > 0) {
            // Removes the fragment of the top back-stack entry and pops that entry before falling
            // back to the default back behaviour.
            val backStackEntry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
            val fragment = supportFragmentManager.findFragmentById(backStackEntry.id)
            if (fragment != null) {
                supportFragmentManager.beginTransaction().remove(fragment).commit()
                supportFragmentManager.popBackStack()
                return
            }
        }
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The window layout is rebuilt for each configuration change handled here.
        updateWindowLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        (generatedComponent() as ActivityComponent).injectDetailActivity(this)
        // Injection happens before super.onCreate, so anything super triggers already sees
        // adsRepository.
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            // Avoid any further work, since this activity is already about to be destroyed.
            return
        }

        if (savedInstanceState != null) {
            // A missing key reads as 0 and skips the age check. Otherwise, a state older than the
            // configured maximum closes the activity instead of restoring it.
            val ts = savedInstanceState.getLong("state_saved_timestamp")
            if (ts > 0) {
                val elapsedTime = System.currentTimeMillis() - ts
                if (elapsedTime > AppSettings.get().itemStateRestoreMaximumAgeIntervalMillis) {
                    if (log.isLoggable()) {
                        Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "exiting, past max restore time")
                    }
                    finish()
                    return
                }
            }
        }

        // The section is looked up among the user's sections first, then taken from the intent
        // extras.
        intent.getStringExtra("extra_section_id")?.let { sectionId ->
            section = FlipboardManager.instance.currentUser.findSection(sectionId) ?: intents.IntentExtras.getSection(intent)
        }

        val extras = intent.extras

        // Without a section, the launch needs more than one extra. A launch carrying a single
        // extra exits here.
        if (section == null && (extras == null || extras.size() <= 1)) {
            if (log.isLoggable()) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "exiting, no section present")
            }
            finish()
            return
        }

        val flipboardManager = FlipboardManager.instance
        // Closes only when offline with mobile data set to "disabled".
        if (!flipboardManager.networkService.isConnected() && flipboardManager.networkService.getMobileDataSetting() == "disabled") {
            ViewUtils.showToast(this, R.string.network_not_available)
            finish()
            return
        }

        applyWindowFlags(true)

        // The default is the field's current value, which is false at this point.
        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing)

        isPromotedItem = intent.getBooleanExtra("extra_item_promoted", false)
        positionInRoundUp = intent.getIntExtra("position_in_round_up_item_carousel", -1)
        val wasOpenedByUser = intent.getBooleanExtra("extra_opened_from_widget", false)
        // After this line the check below is true exactly when wasOpenedByUser is true. For
        // example, with true, isInAppLaunch becomes false and logOpen runs.
        isInAppLaunch = isInAppLaunch && !wasOpenedByUser
        val initialItemId = intent.getStringExtra("extra_current_item")
        section?.let { section ->
            var feedItem = section.findItem(initialItemId)?.resolveReferredItem()
            if (feedItem == null && savedInstanceState != null) {
                savedInstanceState.getString("state_item_json")?.let { json ->
                    feedItem = JsonParser.fromJson(json, FeedItem::class.java)
                    feedItem?.let { section.addSeenItems(listOf(it)) }
                }
            }
            item = feedItem
            if (!isInAppLaunch && wasOpenedByUser) {
                UsageEventFactory.logOpen(intent, section.sectionId, item, item?.service)
            }
        }

        navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"

        // A placeholder stands in when no item was resolved. It is used only for the read, open
        // and history steps below; the item field stays null.
        val detailItem = item ?: FeedItem("synthetic-client-unknown-item-type").apply {
            id = initialItemId
            // Senders put the ad's id (a string of digits) as the extra.
            val adId = intent.getStringExtra("extra_referring_ad_id")?.toIntOrNull() ?: 0
            // A missing or non-numeric id becomes 0, and then no ad holder is attached.
            if (adId > 0) {
                val ad = Ad()
                ad.ad_id = adId.toString()
                ad.ad_type = intent.getStringExtra("extra_referring_ad_type")
                adHolder = AdMetricsReporter.AdSlotHolder(ad)
            }
        }

        markItemRead(detailItem, section)

        UsageEventFactory.recordItemOpened(detailItem, section, navFrom, null, DeviceInfo.isTablet(this), positionInRoundUp, isPromotedItem)
        ViewHistoryHelper.createAndInsertViewHistoryItem(detailItem)

        // The experimental hide-on-scroll setting chooses between the two container layouts.
        val contentView = View.inflate(
            this,
            if (ExperimentalSettingsFragment.isDetailViewHideOnScroll()) R.layout.detail_container_hide_on_scroll else
                R.layout.detail_container,
            null
        )
        setContentView(contentView)

        // Must follow setContentView, because setupContentView finds its containers by id.
        val contentViewWrapper = setupContentView(item, intent.getStringExtra("detail_open_url"))
        if (contentViewWrapper == null) {
            if (log.isLoggable()) {
                Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "exiting, can't find a fitting detailview")
            }
            CrashReporter.logNonFatal(
                IllegalStateException("can't find a fitting detailview"),
                "section is $section, item id is ${item?.id}, extras: $extras"
            )
            // For a widget launch, home is opened in a new, cleared task before finishing.
            if (wasOpenedByUser) {
                val intentNavHome: Intent = LaunchActivity.createIntent(this, navFrom)
                intentNavHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intentNavHome)
            }
            finish()
            return
        }

        backButton.setOnClickListener {
            onBackPressed()
        }
        // Starts disabled. The reader-document check enables it later.
        updateReaderModeButton(false)
        readerViewButton.setOnClickListener {
            onReaderModeClicked()
        }
        overflowButton.setOnClickListener { v: View ->
            showOverflowMenu(v)
        }

        val coreActionStates = coreActionsBar.coreActionStates
        // Items without a social service name fall back to the "flipboard" mode.
        val serviceName = item?.socialServiceName() ?: "flipboard"
        coreActionStates.mode = ServiceKind.fromServiceId(serviceName)

        coreActionsBar.centerAllActions = flipboardManager.shouldCenterCoreActions

        coreActionsBar.backgroundAlwaysDark = true
        coreActionsBar.onCoreActionClick = { action, countTapped, flagged ->
            onCoreActionClicked(action, countTapped, flagged)
        }

        // Before the first URL callback, the original URL is assumed to be showing.
        updateCoreActionStates(item, true)

        item?.let { feedItem ->
            feedItem.addObserver(commentaryChangedObserver)
            // The item's likes, comments and flips as the server has them (the observer shows them).
            flipboardManager.fetchActivity(listOf(feedItem))
            // Opens the comment flow at once when the launch asked for the social card, unless the
            // item was opened from a user's likes (a curator-likes section).
            if (section?.isCuratorLikes() != true && intent.getBooleanExtra("extra_open_social_card", false)) {
                SectionActions.performComment(SectionNavParams(this@DetailActivity, section, navFrom), CommentInfo.Item(feedItem))
            }
        }

        // No section means no ad.
        section?.let { setupBannerAdView(it, item) }

        ViewHistoryHelper.markEduSeen()
        AvatarChooserComponent.show(this)
    }

    public override fun onDestroy() {
        // The ad is released and the observer removed before super. After super, the view time is
        // reported and the web view is pointed at a blank page.
        adView?.destroy()
        adView = null
        item?.removeObserver(commentaryChangedObserver)
        super.onDestroy()
        recordItemViewed(item)
        contentPresenter?.webView()?.loadUrl("about:blank")
    }

    override fun onDetachedFromWindow() {
        // Uses a null item, like the second call in markItemRead.
        FlipboardManager.instance.markItemRead(section, null)
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()

        // Adds the interval since onResume. The presenter timer stops here and restarts in
        // onResume.
        timeSpentMillis += SystemClock.elapsedRealtime() - resumedAtMillis
        contentPresenter?.timer()?.stop()

        // Only listed debug users get the offline breadcrumb and the non-fatal pause report.
        val debugUsers = AppSettings.get().debugUsers
        val flipboardManager = FlipboardManager.instance
        if (debugUsers.contains(flipboardManager.currentUser.email)) {
            if (!flipboardManager.networkService.isConnected()) {
                FirebaseCrashlytics.getInstance().log("Detail Activity - Device is offline")
            }
            CrashReporter.logNonFatal(RuntimeException("Pausing Detail Activity"), "Check the breadcrumbs")
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the interval that onPause closes.
        resumedAtMillis = SystemClock.elapsedRealtime()
        contentPresenter?.timer()?.start()
        val activity = this
        // Posting delays the consent prompt until the root view has processed its pending work.
        contentRoot().post { ConsentManager.tryShowConsentPrivacyManager(activity) }
        adView?.resume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The saved item JSON and timestamp are read back in onCreate, for the item fallback and
        // the restore-age check.
        item?.let { outState.putString("state_item_json", JsonParser.toJson(it)) }
        outState.putLong("state_saved_timestamp", System.currentTimeMillis())
    }

    companion object {
        private val log = Logger.create("detail-tab")
    }
}
