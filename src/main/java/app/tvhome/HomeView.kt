/*
 * Hosts the TV home tab: a swipe-to-refresh vertical list fed by HomeAdapter, with an optional
 * logo and divider. Entering the tab or pulling to refresh calls loadContent. It requests the
 * content guide, pairs it with the refreshed user sections, and hands both to the adapter before
 * clearing the loading state. Click events from the rows come back through HomeEventListener,
 * which opens a section or an item from this activity.
 */
package app.tvhome

import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.core.R
import flipboard.gui.TabContent
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.ConfigContentGuide
import flipboard.model.FeedItem
import flipboard.model.FlipboardTvContentGroup
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionActions
import com.flipboard.data.models.ValidItem
import util.RxUtils
import rx.EmptyConsumer

class HomeView(private val activity: FlipboardActivity, shouldShowHomeLogo: Boolean) :
    ConstraintLayout(activity), TabContent {
    override fun onExit() {}

    private val rootView: View
    private val refreshLayout: SwipeRefreshLayout
    private val listener: HomeEventListener
    private val adapter: HomeAdapter

    /**
     * Guards against overlapping loads when onEnter and a pull-to-refresh arrive before the
     * previous load finishes. Only onLoadComplete clears it.
     */
    private var loading = false

    override val view: View
        get() = rootView

    override fun onEnter(targetSubTabId: String?, navFrom: String?) {
        loadContent()
    }

    init {
        rootView = LayoutInflater.from(activity).inflate(R.layout.flipboard_tv_home, this, true)
        rootView.setLayoutParams(ConstraintLayout.LayoutParams(-1, -1))
        val logoView: View = rootView.findViewById(R.id.flipboard_tv_home_logo)
        val dividerView: View = rootView.findViewById(R.id.flipboard_tv_home_divider)
        if (shouldShowHomeLogo) {
            logoView.setVisibility(View.VISIBLE)
            dividerView.setVisibility(View.VISIBLE)
        } else {
            logoView.setVisibility(View.GONE)
            dividerView.setVisibility(View.GONE)
        }
        listener = object : HomeEventListener {
            override fun onSectionClick(sectionLink: ValidSectionLink) {
                // A link whose remote id equals the local TV setting opens the dedicated local TV
                // screen instead of the generic section navigator.
                val isTvLocalClick = sectionLink.remoteId == AppSettings.get().flipboardTvLocalRemoteId
                if (isTvLocalClick) {
                    FlipboardLocalTvActivity.launch(activity)
                } else {
                    val sectionNavigator = SectionLinkNavigator.create(sectionLink)
                    sectionNavigator.open(activity, "flipboard_tv_home")
                }
            }

            override fun onItemClick(item: ValidItem<FeedItem>, sectionId: String, itemView: View) {
                // The item is opened within the user's section of that id, and the tapped view is
                // passed in to animate from.
                val section = FlipboardManager.instance.currentUser.getSectionById(sectionId)
                SectionItemOpener.openItem(
                    item,
                    section,
                    activity = activity,
                    wasPreselected = false,
                    viewToAnimateFrom = itemView,
                    navFrom = "flipboard_tv_home"
                )
            }
        }
        adapter = HomeAdapter(activity, listener)
        refreshLayout = rootView.findViewById(R.id.flipboard_tv_home_swipe_refresh)
        refreshLayout.setColorSchemeResources(R.color.brand_red)
        refreshLayout.setOnRefreshListener {
            loadContent()
        }
        val recyclerView: RecyclerView = rootView.findViewById(R.id.flipboard_tv_home_recyclerview)
        recyclerView.setLayoutManager(LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false))
        recyclerView.setAdapter(adapter)
    }

    private fun loadContent() {
        // Returns early while a load is in flight. The spinner is turned on here and off in
        // onLoadComplete.
        if (loading) return

        loading = true
        refreshLayout.isRefreshing = true

        // Read on every load, so changed settings take effect on the next refresh.
        val contentGroups: List<FlipboardTvContentGroup> =
            AppSettings.get().flipboardTvHomeContentsNoSub
        val contentGuide =
            FlipboardManager.instance.userService.getApiService().getContentGuide()
        val guideSource = RxUtils.subscribeOnIo(contentGuide)
        val serialized = Mb.b_2.V0<List<Section>>().T0()
        // The lambda keeps both results together so the handler below can destructure the guide
        // and the section list.
        val zipped = pb.l_2.Q0(
            guideSource, serialized
        ) { configContentGuide: ConfigContentGuide, sections: List<Section> ->
            Pair(configContentGuide, sections)
        }
        RxUtils.observeOnMain(zipped)
            .E { (guide, sections) ->
                val premiumContentGuideSections =
                    guide.sections?.find { it.isGroup("premium") }?.sections
                adapter.setContents(contentGroups, sections, premiumContentGuideSections)
            }
            .z { onLoadComplete() }
            .b(EmptyConsumer())

        // Refresh the sections of the content groups; their results feed the subject zipped above
        val userSections = contentGroups.mapNotNull { it.remoteId?.let { remoteId -> FlipboardManager.instance.currentUser.getSectionById(remoteId) } }
        SectionActions.updateSections(userSections, true, false, 30, resultSubject = serialized)
    }

    private fun onLoadComplete() {
        loading = false
        refreshLayout.isRefreshing = false
    }

    fun getActivity(): FlipboardActivity {
        return activity
    }

    /**
     * Row holders report section and item taps here, and HomeView's implementation does the
     * navigation.
     */
    interface HomeEventListener {
        fun onSectionClick(sectionLink: ValidSectionLink)
        fun onItemClick(item: ValidItem<FeedItem>, sectionId: String, itemView: View)
    }
}
