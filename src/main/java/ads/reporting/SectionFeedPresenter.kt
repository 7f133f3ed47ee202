/*
 * Base presenter for a section's feed list. Subclasses supply the views, layout manager and scroll
 * tracker. onCreate wires up position tracking, the scroll-idle callback, time-spent accumulation
 * and undo dismissal on refresh. It adds every subscription to disposables, which onDestroy
 * disposes. setActive drives the tracker's start, stop, pause and resume, and returnToTopOfFeed
 * scrolls up and can offer an undo snackbar.
 */
package ads.reporting

import ads.SectionStore
import ads.dismissIfShown
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import rxutil.observeOnMain
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section
import lifecycle.observe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Predicate
import visibility.active

abstract class SectionFeedPresenter(
    section: Section,
    protected val model: SectionStore,
    navFrom: String
) : ScrollToTopUndoable {
    protected val disposables = mutableListOf<Disposable>()
    private var undoSnackbar: Snackbar? = null
    private var active = false

    /**
     * Stays -1 until the first layout. After that it updates only while scrolling down. It serves
     * as the fallback position for undo and as the threshold for the jump in
     * scrollToPositionSafely.
     */
    protected var savedPosition: Int = -1
        private set

    /**
     * Replaced by model.sectionId once the tracker is paused, so the next start reports that
     * value.
     */
    protected var navFrom: String = navFrom
        private set

    protected val feedSection: Section = section

    protected val isActive: Boolean
        get() = active

    abstract val contentView: View
    protected abstract val layoutManager: LinearLayoutManager
    protected abstract val recyclerView: RecyclerView
    protected abstract fun createScrollState(): SectionViewUsageTracker
    abstract fun onScrollIdle()

    fun addScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        recyclerView.addOnScrollListener(onScrollListener)
    }

    fun removeScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        recyclerView.removeOnScrollListener(onScrollListener)
    }

    override val savedState: Bundle?
        get() = null

    override fun onCreate(savedState: Bundle?) {
        val recyclerView = recyclerView
        // If the list is already laid out, the position is read now. Otherwise the listener waits
        // for the first layout and then removes itself, so it runs only once.
        if (recyclerView.isLaidOut && !recyclerView.isLayoutRequested) {
            savedPosition = layoutManager.findFirstVisibleItemPosition()
        } else {
            recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    savedPosition = layoutManager.findFirstVisibleItemPosition()
                }
            })
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The idle callback fires only while this presenter is active.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isActive) onScrollIdle()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) savedPosition = layoutManager.findFirstVisibleItemPosition()
            }
        })

        // The tracker is stored before the time-spent subscription, so its doOnNext can find it.
        model.sectionViews[feedSection] = createScrollState()

        // Only usage events whose remote id matches this section add their time spent to the
        // stored tracker.
        disposables += SectionViewUsageTracker.events().observe(recyclerView)
                .filter { it.remoteId == feedSection.remoteId }
                .doOnNext { model.sectionViews[feedSection]?.let { scrollState -> scrollState.timeSpent += it.timeSpent } }
                .subscribe()

        // Only Refreshing load states pass SectionUpdateFilter, and they are delivered on the main
        // thread.
        disposables += feedSection.stateEvents.toObservable().observe(contentView)
                .filter(SectionUpdateFilter)
                .observeOnMain()
                .E {
                    undoSnackbar?.dismissIfShown()
                    undoSnackbar = null
                }
                .subscribe()

    }

    override fun onDestroy() {
        // The snackbar is dropped without being dismissed, and every subscription made in onCreate
        // is disposed.
        undoSnackbar = null
        disposables.forEach { it.dispose() }
    }

    private object SectionUpdateFilter : Predicate<Section.SectionLoadState> {
        fun isSectionRefresh(it: Section.SectionLoadState): Boolean {
            return it is Section.SectionLoadState.Refreshing
        }

        override fun test(t: Section.SectionLoadState): Boolean {
            return isSectionRefresh(t)
        }
    }

    /**
     * This is always true, so canReturnToTop always reports true.
     */
    private val refreshable: Boolean = true
    private val currentSection: Section = section

    override val section: Section get() = currentSection

    /**
     * This is true when the list cannot scroll further up, meaning it is already at the top.
     */
    override val isUndoShowing: Boolean get() = !recyclerView.canScrollVertically(-1)

    override val canReturnToTop: Boolean get() = refreshable

    override fun scrollToPosition(scrollTo: Int) = scrollToPositionSafely(scrollTo)

    private fun scrollToPositionSafely(scrollTo: Int) {
        // Jump to within ten items of the target so the smooth scroll stays short
        val previousPosition = savedPosition
        // Example: scrollTo=0 with savedPosition=50 jumps to 10, then smooth-scrolls to 0.
        // scrollTo=25 jumps to 15. scrollTo=0 with savedPosition=5 does not jump.
        if (scrollTo == 0 && previousPosition > 10) {
            recyclerView.scrollToPosition(10)
        } else if (scrollTo > 10) {
            recyclerView.scrollToPosition(scrollTo - 10)
        }
        // The smooth scroll is posted so that it starts after the jump has been applied.
        recyclerView.post { recyclerView.smoothScrollToPosition(scrollTo) }
    }

    override fun returnToTopOfFeed(showUndoSnackbar: Boolean) {
        // Uses the first fully visible item. If there is none, it gets -1 and falls back to
        // savedPosition. The result is the position the undo snackbar returns to.
        val previousPosition = layoutManager.findFirstCompletelyVisibleItemPosition().let { pos ->
            if (pos != -1) {
                pos
            } else {
                savedPosition
            }
        }
        scrollToPositionSafely(0)

        // Any earlier snackbar is dismissed first, so at most one undo snackbar is held.
        undoSnackbar?.dismissIfShown()
        undoSnackbar = null
        if (showUndoSnackbar) {
            undoSnackbar = showUndoSnackbar(contentView, previousPosition)
        }
    }

    override fun setActive(active: Boolean, fromActivityLifecycle: Boolean) {
        // Repeating the current state does nothing, so the active and inactive handlers run only
        // on a real change.
        if (this.active != active) {
            this.active = active
            contentView.active = active
            if (active) {
                handleActive()
            } else {
                handleInactive()
            }
        }
    }

    /**
     * If the section was flagged as enabled, the tracker is resumed and the flag cleared instead
     * of being paused. Otherwise the tracker is paused with the current navFrom.
     */
    private fun handleInactive() {
        if (model.sectionEnabled[feedSection] == true) {
            model.sectionViews[feedSection]?.resume()
            model.sectionEnabled[feedSection] = false
        } else {
            model.sectionViews[feedSection]?.pause(feedSection, navFrom)
            navFrom = model.sectionId
        }
    }

    /**
     * An already started tracker is stopped. Otherwise it is started with the section and navFrom.
     * Subclasses can override this.
     */
    protected open fun handleActive() {
        if (model.sectionViews[feedSection]?.isStarted == true) {
            model.sectionViews[feedSection]?.stop()
        } else {
            model.sectionViews[feedSection]?.start(feedSection, navFrom)
        }
    }

    override fun dismissUndo() {
        undoSnackbar?.dismissIfShown()
        undoSnackbar = null
    }
}
