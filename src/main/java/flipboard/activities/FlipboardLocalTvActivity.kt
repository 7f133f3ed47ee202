/*
 * Shows a local TV section chosen from a list of locations, with a spinner to switch location and
 * a follow button for the current section. onCreate loads the location links asynchronously, then
 * picks an index, fills the spinner, and builds a SectionPageView for that location. Switching
 * location saves the choice and starts a fresh instance of this activity. That new instance
 * finishes every other instance shortly after it starts. The sectionView field may still be null
 * when the lifecycle callbacks run. pendingLocationSwitch and wasStopped carry activation state
 * across the gap until the section view exists.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import com.flipboard.data.models.ValidSectionLink
import rxutil.applySchedulers
import rxutil.asObservable
import rx.EmptyConsumer
import ui.ViewUtils
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.ItemSelectedListener
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import ads.TvLocationStore
import sb.Consumer
import feed.packages.SectionPageView

class FlipboardLocalTvActivity : SectionBaseActivity() {
    companion object {
        /** Starts a [FlipboardLocalTvActivity] with the passed [Activity] as context  */
        fun launch(activity: Activity, switchingLocation: Boolean = false) {
            val intent = Intent(activity, FlipboardLocalTvActivity::class.java)
            intent.putExtra("should_finish_other_section_activities", true)
            activity.startActivity(intent)
            // Make the launch silent for transitions between local tv locations.
            if (switchingLocation) activity.overridePendingTransition(0, 0);
        }
    }

    private val contentView: ViewGroup by bindView(R.id.local_tv_main)
    private val loadingView: ProgressBar by bindView(R.id.local_tv_loading)
    private val spinner: Spinner by bindView(R.id.local_tv_location_spinner)
    private val locationSelectorContainer: View by bindView(R.id.local_tv_location_selector_container)
    private val backButton: View by bindView(R.id.local_tv_back_button)
    private val followButton: FollowButton by bindView(R.id.local_tv_follow_button)

    private var sectionView: SectionPageView? = null
    /**
     * Set when onResume runs before the section view exists, so the view is made active once
     * loading finishes. onPause clears it again.
     */
    private var pendingLocationSwitch: Boolean = false

    /**
     * Set in onStop, so onStart re-activates the section only when returning from a stop, not on
     * the first start.
     */
    private var wasStopped: Boolean = false

    private var section: Section? = null

    private val viewModel : BranchInviteDialog by lazy {
        ViewModelProvider(this)[BranchInviteDialog::class.java]
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setShowBackButton(true)
        setContentView(R.layout.local_tv)
        ViewUtils.tintDrawable(loadingView.indeterminateDrawable, ViewUtils.getColor(this, R.color.brand_red))
        backButton.setOnClickListener { onBackClick(it) }
        viewModel.source = "flipboard_tv_home"
        TvLocationStore.loadSectionLinks()
            .asObservable()
            .applySchedulers()
            .doOnNext(object : Consumer<List<ValidSectionLink>> {
                override fun accept(sections: List<ValidSectionLink>) {
                    // Skips results that arrive after the activity has been destroyed, leaving its
                    // views untouched.
                    if (isDestroyed) return
                    loadingView.visibility = View.GONE

                    val store = TvLocationStore
                    // The detected local location wins, then the saved choice, then the first
                    // entry. For example, with no local match (-1) and a saved index of 2, index 2
                    // is used.
                    val selectedIndex = when {
                        store.findLocalLocationIndex() > -1 -> store.findLocalLocationIndex()
                        store.getSelectedIndex() > -1 -> store.getSelectedIndex()
                        else -> 0
                    }
                    val adapter = ArrayAdapter(
                        this@FlipboardLocalTvActivity,
                        R.layout.tv_location_spinner_item,
                        sections.map { s -> s.title })
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.adapter = adapter

                    spinner.setSelection(selectedIndex)
                    spinner.onItemSelectedListener = object : ItemSelectedListener() {
                        override fun onItemSelected(
                            parent: AdapterView<*>, view: View, position: Int, id: Long
                        ) {
                            // The spinner can report the already-shown index. Ignoring it means
                            // only a real change saves the location and relaunches, which avoids a
                            // relaunch loop.
                            if (position != selectedIndex) {
                                TvLocationStore.saveLocalLocation(position)
                                launch(this@FlipboardLocalTvActivity, true)
                            }
                        }
                    }
                    locationSelectorContainer.visibility = View.VISIBLE

                    // An empty list or out-of-range index yields null, so only the spinner is
                    // shown and no section view or follow target is set.
                    val sectionLink = sections.getOrNull(selectedIndex)
                    if (sectionLink != null) {
                        val localSection = FlipboardManager.instance.currentUser
                            .getSectionById(
                            sectionLink.remoteId,
                            null,
                            sectionLink.title,
                            sectionLink.imageUrl,
                            null,
                            false
                        )
                        followButton.setSection(localSection)
                        followButton.setCentered(true)
                        followButton.from = "flipboard_tv_home"
                        val newSectionView = SectionPageView(
                            this@FlipboardLocalTvActivity,
                            viewModel,
                            localSection,
                            "flipboard_tv_home",
                            false,
                            false,
                            hideActionBar = true
                        )
                        // Given the activity's saved state, then attached to the content container
                        // before it can be activated.
                        newSectionView.onCreate(b)
                        contentView.addView(newSectionView.rootView)
                        // Catches a resume that happened while loading, so the new view is
                        // activated the way onResume would have done.
                        if (pendingLocationSwitch) {
                            pendingLocationSwitch = false
                            newSectionView.setActive(active = true, fromActivityLifecycle = true)
                        }

                        sectionView = newSectionView
                        section = localSection
                    }
                }
            })
            .doOnError(object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    // On a load failure only the progress bar is hidden; the selector and section
                    // stay absent.
                    loadingView.visibility = View.GONE
                }
            })
            .subscribe(EmptyConsumer())
    }

    override fun onDestroy() {
        // The section view is torn down before the activity's own destroy work.
        sectionView?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Passes the current section, which is still null if loading never produced one.
        FlipboardManager.instance.markItemRead(section,null)
    }

    override fun onPause() {
        super.onPause()
        pendingLocationSwitch = false
        sectionView?.setActive(false,true)
    }

    override fun onResume() {
        super.onResume()
        // Activates the existing view; if none exists yet, records that activation is pending for
        // when loading completes.
        sectionView?.setActive(true, true) ?: run { pendingLocationSwitch = true }
    }

    override fun getFeedItems(): List<FeedItem>? {
        // Null until a section view has been built.
        return sectionView?.items
    }

    override fun getPageId(): String? {
        return "section"
    }

    private fun onBackClick(view: View) {
        finish()
    }

    override fun onStart() {
        super.onStart()
        val listenForSectionToClose = ViewUtils.getBooleanExtra(
            getIntent(),
            "should_finish_other_section_activities",
            false
        )
        if (listenForSectionToClose) {
            // The 300 ms delay lets this instance come up before the others are finished.
            FlipboardManager.instance.postDelayed(300L) { finishOtherSections() }
        }

        if (wasStopped) {
            sectionView?.handleActive()
            wasStopped = false
        }
    }

    private fun finishOtherSections() {
        // Finishes every other running instance of this class and keeps the current one.
        val finishIfOther = fun(activity: FlipboardLocalTvActivity) {
            if (activity != this) {
                activity.finish()
            }
        }
        FlipboardActivity.forEachActivity(
            FlipboardLocalTvActivity::class.java,
            finishIfOther
        )
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }
}
