package flipboard.gui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import ads.UserCommsManager
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.board.CarouselAdapter
import flipboard.gui.board.FavoritesReorderSheet
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.SectionLinkNavigator
import flipboard.io.FlipNetwork
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger

/**
 * The home page of the bottom navigation: the carousel of the cover stories, then the user's
 * favourite sections in their order, then the page to find more topics. The favourites come from
 * the server ([FlipNetwork]) and follow its changes; the page to open first comes from the model
 * (a target section or the creator page, as the intent asked). The button at the end of the title
 * bar opens the sheet of home's sections ([FavoritesReorderSheet]), where they are reordered,
 * removed or personalised.
 */
class HomeCarouselView(
    private val activity: FlipboardActivity,
    private val model: HomeCarouselActivity.CarouselState,
    savedInstanceState: Bundle?
) : TabContent {

    override val view: View = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)
    private val viewPager: ViewPager = view.findViewById(R.id.home_carousel_pager)
    private val titleLayout: SlidingTitleLayout = view.findViewById(R.id.home_carousel_title_bar)

    private val adapter = CarouselAdapter(
        activity = activity,
        model = model,
        viewPager = viewPager,
        slidingTitleLayout = titleLayout,
        // Past the last favourite the title bar gives way to the creator page's own header.
        onScrollPositionChanged = { overflow -> titleLayout.alpha = 1f - overflow },
        // A topic picked on the creator page opens that topic's section.
        onCreateBoardClickListener = { topic ->
            SectionLinkNavigator.forRemoteId(topic.remoteid, topic.feedType, topic.title, null, null)
                .open(activity, "home_carousel")
        },
        onFlipOpenStateChanged = { open -> viewPager.isEnabled = !open }
    )

    /** The favourites' changes followed, until the page is released. */
    private val favoritesEvents: io.reactivex.rxjava3.disposables.Disposable

    /** The page the intent asked for, applied once the favourites are known. */
    private var pendingTarget = model.target != null
    private var sectionsLoaded = false

    init {
        viewPager.adapter = adapter
        view.findViewById<View>(R.id.home_carousel_edit_home_button).setOnClickListener {
            FavoritesReorderSheet(activity, UsageEvent.MethodEventData.unknown).show()
        }
        savedInstanceState?.let { state ->
            val position = state.getInt(STATE_POSITION, 0)
            adapter.setPendingState(position to state.getBundle(STATE_PAGE))
        }

        favoritesEvents = FlipNetwork.eventBus.events()
            .filter { it is FlipNetwork.UserCacheEvent.FavoritesUpdated }
            .observeOnMainThread()
            .subscribe { event ->
                onFavorites((event as FlipNetwork.UserCacheEvent.FavoritesUpdated).favoritesAndOptOuts.favorites)
            }
        FlipNetwork.loadFavoritesAndOptOuts()
            .subscribe({ }, { Logger.defaultLogger.warn("home carousel: favourites not loaded: $it") })
    }

    private fun io.reactivex.rxjava3.core.Observable<FlipNetwork.UserCacheEvent>.observeOnMainThread() =
        observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())

    private fun onFavorites(favorites: List<Section>) {
        adapter.setSections(favorites)
        sectionsLoaded = true
        runPendingAction()
    }

    /** Moves to the page the intent asked for, once the favourites are there. */
    fun runPendingAction() {
        if (!pendingTarget || !sectionsLoaded) return
        pendingTarget = false
        when (model.target) {
            "create_board" -> viewPager.currentItem = adapter.lastPosition
            "section" -> model.targetSectionId?.let { id ->
                val position = adapter.findSectionPosition(id)
                if (position >= 0) viewPager.currentItem = position
            }
        }
        model.target = null
        model.targetSectionId = null
    }

    val feedItems: List<FeedItem>? get() = adapter.getCurrentFeedItems()

    val currentSection: Section? get() = adapter.getSectionAt(viewPager.currentItem)

    val currentSectionId: String get() = currentSection?.remoteId ?: adapter.getPageTrackingName(viewPager.currentItem)

    /** Back on a favourite returns to the cover stories; on the cover stories it is not handled. */
    fun handleBackPress(): Boolean {
        if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
            return true
        }
        return false
    }

    override fun onEnter(targetSubTabId: String?, navFrom: String?) {
        model.isActive = true
        adapter.onVisible()
        adapter.getSectionViewAt(viewPager.currentItem)?.setActive(true, false)
    }

    override fun onExit() {
        model.isActive = false
        adapter.getSectionViewAt(viewPager.currentItem)?.setActive(false, false)
    }

    override fun release() {
        favoritesEvents.dispose()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == android.app.Activity.RESULT_OK && data?.getStringExtra(EXTRA_SECTION_ID) != null) {
            model.target = "section"
            model.targetSectionId = data.getStringExtra(EXTRA_SECTION_ID)
            pendingTarget = true
        }
    }

    fun saveState(outState: Bundle) {
        outState.putInt(STATE_POSITION, viewPager.currentItem)
        adapter.getSectionViewAt(viewPager.currentItem)?.let { outState.putBundle(STATE_PAGE, it.savedState) }
    }

    /** Points at the creator page's search for more topics, once. */
    fun showTooltipIfNeeded() {
        UserCommsManager.markShown("search_more_topics_tooltip")
        Toast.makeText(activity, R.string.search_more_topics_tooltip, Toast.LENGTH_LONG).show()
    }

    companion object {
        private const val STATE_POSITION = "home_carousel_position"
        private const val STATE_PAGE = "home_carousel_page_state"
        const val EXTRA_SECTION_ID = "extra_section_id"
    }
}
