/*
 * Builds a table-of-contents screen that shows the user's followed sections as a grid of tiles
 * and, optionally, a second tab of custom feeds loaded from the user service. The constructor
 * inflates one of three layouts, wires the search bar, filter sheet, drag-to-reorder and scroll
 * listeners, then fills the grid from the current user's sections. The grid contents flow from
 * sections through applyFilter into filteredSections and then into TileAdapter.items. The model
 * always holds the last category, search text and sort used, and canReorder is true only when none
 * of them narrows or reorders the list. Scrolling, attaching and refresh requests call
 * refreshVisibleSections, which loads only stale sections near the visible range.
 */
package app.toc

import Q8.a_2
import actions.SectionActionsMenu
import ads.ActionSheetBuilder
import android.annotation.SuppressLint
import android.text.format.DateUtils
import android.util.ArrayMap
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import customfeed.CustomFeedScreen
import dialogs.ErrorDialogBuilder
import dialogs.AlertListener
import dragdrop.DragCallback
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.OverflowMenu
import flipboard.gui.TabContent
import flipboard.gui.bindColor
import flipboard.gui.bindDimen
import flipboard.gui.section.SectionLinkNavigator
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionActions
import flipboard.service.SectionLoadingEvent
import flipboard.service.SectionRefreshEvent
import flipboard.service.User
import flipboard.service.SectionUpdateEvent
import flipboard.service.SectionsReplaced
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import pb.l_2
import rx.EmptyConsumer
import lifecycle.bind
import ui.ViewUtils
import ui.ColorFilters
import utils.StringFormat
import util.RxUtils
import java.util.Comparator
import java.util.concurrent.TimeUnit

/**
 * Flags and callbacks passed in choose which layout and controls appear, and the null callbacks
 * fall back to default behaviour such as opening the tapped section.
 */
class TocView(
    private val flipboardActivity: FlipboardActivity,
    private val model: TocModel,
    showHeader: Boolean,
    private val overrideOnTileClick: ((Section) -> Unit)? = null,
    showRefreshButton: Boolean = true,
    private val showOverflowMenu: ((View) -> Unit)? = null,
    showFilterButton: Boolean = true,
    private val showRearrangeHint: Boolean = false,
    private val onDragStateChanged: ((Boolean) -> Unit)? = null,
    private val showCoverStories: Boolean = false,
    private val numberOfItemsToLoadPerSection: Int = 3,
    private val addHomeActions: Boolean = true,
    private val showCustomFeedsTab: Boolean = false,
    private val navFrom: String = "toc"
) : TabContent {

    /**
     * Holds the filter state that applyFilter writes after every change, so it outlives a single
     * call and seeds the next one.
     */
    interface TocModel {
        /** Tiles may be dragged into a new order: only while no filter, search or sort applies. */
        var canReorder: Boolean
        var sortOrder: TocSortOrder
        var filterText: CharSequence
        var filterCategory: TocFilterCategory
    }

    enum class TocFilterCategory {
        ALL,
        PROFILES,
        MAGAZINES,
        SOCIAL_SOURCES,
        OTHER
    }

    enum class TocSortOrder {
        USER_DEFINED,
        ALPHABETICAL
    }

    private val filterBarHeight = flipboardActivity.bindDimen(R.dimen.toc_filter_bar_height)
    private val buttonReducedContrastColor = ViewUtils.getThemeColor(flipboardActivity, R.attr.buttonReducedContrast)
    private val brandRedColor = flipboardActivity.bindColor(R.color.brand_red)

    /**
     * Vertical shift of the filter bar, kept between minus the bar height and 0 so the bar slides
     * out as the grid scrolls down.
     */
    private var scrollOffset = 0f
    /**
     * True when the last custom-feed load produced no feeds, so the tab shows its empty container
     * instead of the list and create button.
     */
    private var followingTabSelectedCache = false
    /**
     * True while the Following tab is shown rather than the custom feeds tab; it starts on
     * Following.
     */
    private var followingSelected = true

    private fun readFilterBarHeight(): Int {
        return filterBarHeight.value
    }

    /**
     * Fits as many columns as whole minimum-width tiles fit across the screen, e.g. 1080 px over a
     * 300 px minimum gives 3. A result of 0, when the screen is narrower than one tile, falls back
     * to 2 on phones and 4 otherwise.
     */
    private val columnCount: Int = let {
        var columnCount = flipboardActivity.resources.displayMetrics.widthPixels / flipboardActivity.resources.getDimensionPixelSize(R.dimen.tile_min_width)
        if (columnCount == 0) {
            columnCount = if (FlipboardManager.instance.isPhone) 2 else 4
        }
        columnCount
    }
    /**
     * The tabbed layout wins over the header layout when both flags are set; the fields looked up
     * below must exist in whichever layout is chosen.
     */
    @SuppressLint("InflateParams")
    private val tocLayout: View = LayoutInflater.from(flipboardActivity).inflate(
            if (showCustomFeedsTab) {
                R.layout.toc_with_tabs
            } else if (showHeader) {
                R.layout.toc_with_header
            } else {
                R.layout.toc
            },
            null
    )
    override val view: View = tocLayout

    private val filterBarContainer: View = tocLayout.findViewById(R.id.toc_filter_bar_container)
    private val searchBar: EditText = tocLayout.findViewById(R.id.toc_search_bar)
    private val filterButton: FLChameleonImageView = tocLayout.findViewById(R.id.toc_filter_button)
    private val tocRecyclerView: RecyclerView = tocLayout.findViewById(R.id.toc_recyclerview)
    private val tocFrameLayout: FrameLayout = tocLayout.findViewById(R.id.toc_frame_layout)

    /**
     * Grid adapter for followed sections: it offers Move to Top and Unfollow but not delete.
     */
    private val tileAdapter = TileAdapter(allowMoveToTopOption = true, allowDeleteOption = false, showUnfollowOption = true)
    private val gridLayoutManager = GridLayoutManager(flipboardActivity, columnCount, RecyclerView.VERTICAL, false)
    /**
     * sections is the full ordered list; filteredSections is what the grid shows after category,
     * search and sort are applied.
     */
    private val sections = mutableListOf<Section>()
    private val filteredSections = mutableListOf<Section>()

    private val logger: Logger = Logger.create("toc")


    /**
     * These views are looked up lazily because only the tabbed layout contains them, and they are
     * touched only when showCustomFeedsTab is true.
     */
    private val followingTitle: TextView by lazy {
        tocLayout.findViewById(R.id.toc_title_following)
    }
    private val customFeedsTitle: TextView by lazy {
        tocLayout.findViewById(R.id.toc_title_custom_feeds)
    }
    private val followingUnderline: View by lazy {
        tocLayout.findViewById(R.id.toc_title_underline_following)
    }
    private val customFeedsUnderline: View by lazy {
        tocLayout.findViewById(R.id.toc_title_underline_custom_feeds)
    }
    private val customFeedsRecyclerView: RecyclerView by lazy {
        tocLayout.findViewById(R.id.toc_custom_feeds_recyclerview)
    }
    private val customFeedsCreateFab: View by lazy {
        tocLayout.findViewById(R.id.toc_custom_feeds_create_fab)
    }
    private val customFeedsEmptyContainer: View by lazy {
        tocLayout.findViewById(R.id.toc_custom_feeds_empty_container)
    }
    private val customFeedsEmptyCreateButton: View by lazy {
        tocLayout.findViewById(R.id.toc_custom_feeds_empty_create_button)
    }
    private val selectedTextColor by lazy { ViewUtils.getThemeColor(flipboardActivity, R.attr.textPrimary) }
    private val unselectedTextColor by lazy { ViewUtils.getThemeColor(flipboardActivity, R.attr.textTertiary) }
    /**
     * Adapter for the custom feeds tab: it allows delete but not Move to Top or Unfollow. No
     * ItemTouchHelper is attached to it, so its tiles cannot be dragged.
     */
    private val customFeedsAdapter = TileAdapter(allowMoveToTopOption = false, allowDeleteOption = true, showUnfollowOption = false)


    init {
        // The tab and header branches are exclusive, matching the layout chosen above, so the
        // refresh and overflow buttons are wired only in the header layout.
        if (showCustomFeedsTab) {
            followingTitle.setOnClickListener { setFollowingTabSelected(true) }
            customFeedsTitle.setOnClickListener { setFollowingTabSelected(false) }
            customFeedsCreateFab.setOnClickListener {
                CustomFeedScreen.Companion.launch(flipboardActivity, navFrom)
            }
            customFeedsEmptyCreateButton.setOnClickListener {
                CustomFeedScreen.Companion.launch(flipboardActivity, navFrom)
            }
            customFeedsRecyclerView.apply {
                layoutManager = GridLayoutManager(flipboardActivity, columnCount, RecyclerView.VERTICAL, false)
                addItemDecoration(GridSpacingDecoration(flipboardActivity, columnCount))
                adapter = customFeedsAdapter
            }
            // Starts the first board fetch for the custom feeds tab as soon as the view is built.
            loadCustomFeeds(false)
        } else if (showHeader) {
            val refreshButton: View = tocLayout.findViewById(R.id.toc_refresh_button)
            if (showRefreshButton) {
                refreshButton.setOnClickListener {
                    forceRefreshAll()
                }
            } else {
                refreshButton.setVisibility(View.GONE)
            }

            // The overflow button stays in its layout default state unless a callback is given, in
            // which case it is shown and the tapped view is passed to it.
            if (showOverflowMenu != null) {
                val overflowButton: View = tocLayout.findViewById(R.id.toc_overflow_button)
                overflowButton.setVisibility(View.VISIBLE)
                overflowButton.setOnClickListener { showOverflowMenu.invoke(it) }
            }
        }

        // The search icon is tinted to the reduced-contrast theme colour and given explicit
        // bounds, since setCompoundDrawables draws nothing without bounds.
        val searchIcon = ViewUtils.getDrawable(flipboardActivity, R.drawable.search)
        searchIcon.colorFilter = ColorFilters.fromColor(ViewUtils.getThemeColor(flipboardActivity, R.attr.buttonReducedContrast))
        searchIcon.setBounds(0, 0, searchIcon.intrinsicWidth, searchIcon.intrinsicHeight)
        searchBar.setCompoundDrawables(searchIcon, null, null, null)
        // Each value the search stream emits on the main thread becomes the new search text,
        // applied with the current category and sort and a scroll back to the top.
        RxUtils.observeOnMain(a_2.a(searchBar).o(500, TimeUnit.MILLISECONDS))
                .E { textInput -> applyFilter(model.filterCategory, textInput, model.sortOrder, true, false) }
                .s0()
        // Returning false lets the EditText go on with its own touch handling after focus is
        // requested.
        searchBar.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                searchBar.requestFocus()
            }
            false
        }
        if (showFilterButton) {
            // Each sheet action reapplies the filter with one value changed and the other two
            // taken from the model, scrolling to the top. The entry marked selected reflects the
            // current model state.
            filterButton.setOnClickListener {
                val dialog = ActionSheetBuilder.create(flipboardActivity)
                dialog.addAction(
                        R.string.sort_toc_tiles_by_my_order,
                        selected = model.sortOrder == TocSortOrder.USER_DEFINED
                ) {
                    applyFilter(model.filterCategory, model.filterText, TocSortOrder.USER_DEFINED, true, false)
                }
                dialog.addAction(
                        R.string.sort_toc_tiles_alphabetical,
                        selected = model.sortOrder == TocSortOrder.ALPHABETICAL
                ) {
                    applyFilter(model.filterCategory, model.filterText, TocSortOrder.ALPHABETICAL, true, false)
                }
                dialog.addDivider()
                dialog.addAction(
                        R.string.all_tiles,
                        selected = model.filterCategory == TocFilterCategory.ALL
                ) {
                    applyFilter(TocFilterCategory.ALL, model.filterText, model.sortOrder, true, false)
                }
                dialog.addAction(
                        R.string.sort_toc_tiles_by_just_people,
                        selected = model.filterCategory == TocFilterCategory.PROFILES
                ) {
                    applyFilter(TocFilterCategory.PROFILES, model.filterText, model.sortOrder, true, false)
                }
                dialog.addAction(
                        R.string.sort_toc_tiles_by_just_magazines,
                        selected = model.filterCategory == TocFilterCategory.MAGAZINES
                ) {
                    applyFilter(TocFilterCategory.MAGAZINES, model.filterText, model.sortOrder, true, false)
                }
                dialog.addAction(
                        R.string.sort_toc_tiles_by_social_sources,
                        selected = model.filterCategory == TocFilterCategory.SOCIAL_SOURCES
                ) {
                    applyFilter(TocFilterCategory.SOCIAL_SOURCES, model.filterText, model.sortOrder, true, false)
                }
                dialog.show()
            }
        } else {
            filterButton.visibility = View.GONE
        }

        // The spacing decoration receives the filter bar height as well as the column count.
        tocRecyclerView.layoutManager = gridLayoutManager
        tocRecyclerView.addItemDecoration(GridSpacingItemDecoration(columnCount, readFilterBarHeight()))
        tocRecyclerView.addItemDecoration(GridSpacingDecoration(flipboardActivity, columnCount))
        // Dragging goes through DragCallback to TileAdapter, which decides when a drag may start
        // and persists the new order when it ends.
        val tileDragCallback = DragCallback(tileAdapter, gridLayoutManager, true)
        ItemTouchHelper(tileDragCallback).attachToRecyclerView(tocRecyclerView)
        tocRecyclerView.adapter = tileAdapter

        tocRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var lastScrollState = 0
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Reaching idle after a fling or drag loads any stale sections that have just come
                // into view.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshVisibleSections(false)
                }
                // The keyboard is hidden only on the change from idle to scrolling, not on every
                // scroll step.
                if (lastScrollState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    ViewUtils.hideKeyboard(tocRecyclerView)
                }
                lastScrollState = newState
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A zero-distance onScrolled call comes from a layout pass rather than the user,
                // so the visible sections are checked for staleness then too.
                if (dx == 0 && dy == 0) {
                    refreshVisibleSections(false)
                }
                // Moves the bar by the scroll distance within its range, e.g. with a 48 px bar,
                // scrolling down 30 then 30 gives -30 then -48 (clamped), and scrolling up 10
                // gives -38.
                scrollOffset = (scrollOffset - dy).coerceIn(-readFilterBarHeight().toFloat(), 0f)
                filterBarContainer.translationY = scrollOffset
            }
        })

        // Fills the grid once at construction; later changes arrive through the event subscription
        // set up on attach.
        updateSections(FlipboardManager.instance.currentUser.sections, false)
        // A new subscription is made on each attach and tied to the attached view through bind, so
        // the list keeps up with user events only while the view is in a window.
        tocLayout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                RxUtils.observeOnMain(
                    User.globalEvents()
                        .L { it is SectionsReplaced || it is SectionUpdateEvent || it is SectionRefreshEvent || it is SectionLoadingEvent }
                        .bind(v)
                        .E0(300, TimeUnit.MILLISECONDS)
                )
                    .E { event ->
                        when (event) {
                            is SectionsReplaced -> {
                                // The event's isRefresh flag becomes titlesChanged, so a refresh
                                // makes every tile rebind even when the order is unchanged.
                                updateSections(event.user.sections, event.isRefresh)
                                refreshVisibleSections(false)
                            }
                            is SectionUpdateEvent, is SectionRefreshEvent -> {
                                // A custom feed was made or deleted: its boards are fetched again.
                                if (showCustomFeedsTab) loadCustomFeeds(false)
                            }
                            is SectionLoadingEvent -> {
                                // Custom feed tiles already listed are rebound; boards are not
                                // fetched again here.
                                if (showCustomFeedsTab) {
                                    customFeedsAdapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }.s0()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    override fun release() {
    }

    /**
     * Any id other than "tab_custom_feeds", null included, means the Following tab. Switching
     * happens only when the custom feeds tab exists and the target differs from the current tab.
     */
    fun selectSubTab(targetSubTabId: String?) {
        val followingSelected = targetSubTabId != "tab_custom_feeds"
        if (showCustomFeedsTab && this@TocView.followingSelected != followingSelected) {
            setFollowingTabSelected(followingSelected)
        } else {
            // Reselecting the tab already shown scrolls whichever list is visible back to the top.
            if (showCustomFeedsTab && !this@TocView.followingSelected) {
                customFeedsRecyclerView.smoothScrollToPosition(0)
            } else {
                tocRecyclerView.smoothScrollToPosition(0)
            }
        }
    }

    /**
     * Zeroing lastUpdated makes every section older than the ten-minute limit, but only those near
     * the visible range are then loaded, as an interactive request.
     */
    fun forceRefreshAll() {
        FlipboardManager.instance.sections.forEach {
            it.lastUpdated = 0L
        }
        refreshVisibleSections(true)
    }

    /**
     * Logs an enter event, then, if asked, shows the rearrange hint at most once: the preference
     * flag is written only after the snackbar is shown.
     */
    override fun onEnter(targetSubTabId: String?, navFrom: String?) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
        usageEvent.set(UsageEvent.CommonEventData.type, "all")
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
        if (showRearrangeHint && !AppPreferences.sharedPreferences().getBoolean("has_show_rearrange_hint", false)) {
            RxUtils.observeOnMain(l_2.I0(1, TimeUnit.SECONDS))
                .E {
                    Snackbar.make(tocFrameLayout, R.string.toc_rearrange_hint, 6000).show()
                    val editor = AppPreferences.sharedPreferences().edit()
                    editor.putBoolean("has_show_rearrange_hint", true)
                    editor.apply()
                }
                .bind(tocFrameLayout)
                .s0()
        }
        // A target tab switches tabs only when the custom feeds tab exists.
        if (showCustomFeedsTab && targetSubTabId != null) {
            setFollowingTabSelected(targetSubTabId != "tab_custom_feeds")
        }
    }

     /**
      * Despite its name, the argument is true when the custom-feed load returned no feeds. The
      * flag is stored so that later tab switches show the same list or empty state, and nothing
      * shows while Following is selected.
      */
     private fun setCustomFeedsVisible(fetchError:Boolean){
         this.followingTabSelectedCache = fetchError
         customFeedsRecyclerView.visibility = if (!fetchError && !followingSelected) View.VISIBLE else View.GONE
         customFeedsCreateFab.visibility = if (!fetchError && !followingSelected) View.VISIBLE else View.GONE
         customFeedsEmptyContainer.visibility = if (fetchError && !followingSelected) View.VISIBLE else View.GONE
     }


    /**
     * Shows one tab and hides the other: title colours and underlines swap, the grid frame shows
     * only for Following, and the custom feed views follow the cached empty flag.
     */
    private fun setFollowingTabSelected(selected: Boolean) {
        followingSelected = selected
        followingTitle.setTextColor(if(selected) selectedTextColor else unselectedTextColor)
        followingUnderline.visibility = if (selected) View.VISIBLE else View.GONE
        tocFrameLayout.visibility = if (selected) View.VISIBLE else View.GONE

        customFeedsTitle.setTextColor(if(!selected) selectedTextColor else unselectedTextColor)
        customFeedsUnderline.visibility = if (!selected) View.VISIBLE else View.GONE

        customFeedsRecyclerView.visibility = if (!selected && !followingTabSelectedCache) View.VISIBLE else View.GONE
        customFeedsCreateFab.visibility = if (!selected && !followingTabSelectedCache) View.VISIBLE else View.GONE
        customFeedsEmptyContainer.visibility = if (!selected && followingTabSelectedCache) View.VISIBLE else View.GONE
    }

    /**
     * One adapter class serves both grids; the three flags decide which options each tile's menu
     * offers. It also handles drag callbacks, which only the Following grid receives.
     */
    private inner class TileAdapter(
        private val allowMoveToTopOption: Boolean,
        private val allowDeleteOption: Boolean,
        private val showUnfollowOption: Boolean
    ) : RecyclerView.Adapter<TileAdapter.TileViewHolder>(), DragCallback.Listener {

        private val items = mutableListOf<Section>()

        override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
            return TileViewHolder(parent)
        }

        override fun getItemCount(): Int = items.size

        /**
         * The old items are copied before the list is replaced so DiffUtil can compare old and new
         * and dispatch minimal moves, inserts and removals.
         */
        fun updateItems(newSections: List<Section>, titlesChanged: Boolean) {
            val prevItems = items.toList()
            items.clear()
            items.addAll(newSections)
            val util = DiffUtil.calculateDiff(SectionDiffCallback(prevItems, items, titlesChanged))
            util.dispatchUpdatesTo(this)
        }

        /**
         * Drag starts only when the model allows reordering. With cover stories shown, position 0
         * can never be dragged.
         */
        override fun canDragViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
            return model.canReorder && (!showCoverStories || viewHolder.bindingAdapterPosition > 0)
        }

        /**
         * Called once when a drag ends; a drop back at the start position writes nothing. Without
         * cover stories, adapter positions are one lower than the user's section index, e.g.
         * dragging position 2 to 0 moves section 3 to 1.
         */
        override fun persistReorder(startDragPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder?, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder?) {
            if (startDragPosition != dropPosition) {
                val dragFrom = if (showCoverStories) startDragPosition else startDragPosition + 1
                val dragTo = if (showCoverStories) dropPosition else dropPosition + 1
                FlipboardManager.instance.currentUser.moveSection(dragFrom, dragTo, false)
            }
        }

        /**
         * Any state other than idle counts as dragging for the caller's callback.
         */
        override fun onSelectedChanged(actionState: Int) {
            onDragStateChanged?.invoke(actionState != ItemTouchHelper.ACTION_STATE_IDLE)
        }

        /**
         * Moves the tile in all three lists at the same indices. This holds only because dragging
         * requires canReorder, under which filteredSections equals sections in order and items
         * mirrors filteredSections.
         */
        override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val from = draggedViewHolder.bindingAdapterPosition
            val to = hoverOverViewHolder.bindingAdapterPosition
            sections.add(to, sections.removeAt(from))
            filteredSections.add(to, filteredSections.removeAt(from))
            items.add(to, items.removeAt(from))
            this.notifyItemMoved(from, to)
        }

        /**
         * Each holder wraps a new TocGridTile and opens the tile's section on tap, unless an
         * override callback was supplied.
         */
        inner class TileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(TocGridTile(parent.context)) {

            private val placeholderColors = intArrayOf(
                    R.color.toc_tile_placeholder_1, R.color.toc_tile_placeholder_2, R.color.toc_tile_placeholder_3,
                    R.color.toc_tile_placeholder_4)
            private val tile = itemView as TocGridTile
            private val optionsButton = tile.findViewById<View>(R.id.toc_grid_tile_options)

            init {
                tile.setOnClickListener {
                    // A tile that has not been bound to a section ignores taps.
                    val section = tile.section ?: return@setOnClickListener
                    if (overrideOnTileClick != null) {
                        overrideOnTileClick.invoke(section)
                    } else {
                        SectionLinkNavigator.forSection(section).open(flipboardActivity, navFrom)
                    }
                }
            }

            /**
             * The image is reset before rebinding so a recycled tile does not show the previous
             * section's image. Placeholder colours cycle by position, e.g. position 5 uses the
             * second of the four.
             */
            fun bind(position: Int) {
                tile.imageView.reset()
                tile.setPlaceholderResId(placeholderColors[position % placeholderColors.size])
                val section = items[position]
                tile.setSection(section)
                optionsButton.setOnClickListener { v -> showTileOptions(section, v) }
                // Sections hidden from the TOC get no options button.
                optionsButton.visibility = if (section.isHiddenFromToc) View.GONE else View.VISIBLE
            }

            fun showTileOptions(section: Section, anchor: View) {
                val menu = OverflowMenu(flipboardActivity, anchor)
                // Move to Top is offered only below the top slot: position 2 or later with cover
                // stories, 1 or later without.
                val hasMovePosition = allowMoveToTopOption && bindingAdapterPosition >= if (showCoverStories) 2 else 1
                if (model.canReorder && hasMovePosition) {
                    // Add Move to Top option when reordering is allowed and item is not already at the top
                    menu.addItemWithId(R.string.action_sheet_move_to_top) {
                        // Converts to the user's section index as in persistReorder and moves the
                        // section to index 1.
                        val position = if (showCoverStories) bindingAdapterPosition else bindingAdapterPosition + 1

                        FlipboardManager.instance.currentUser.moveSection(position, 1, false)
                    }
                }
                // A section flagged as an empty board can be edited through the custom feed
                // screen.
                if (section.isEmptyBoard) {
                    val editTitle = flipboardActivity.getString(R.string.action_sheet_edit_section_format, section.title)
                    menu.addItemWithTitle(editTitle) {
                        CustomFeedScreen.Companion.launchWithSection(flipboardActivity, section, navFrom)
                    }
                }

                if (addHomeActions) {
                    SectionActionsMenu.addSectionActions(menu, flipboardActivity, section, UsageEvent.MethodEventData.overflow_menu, "toc", allowDeleteOption)
                }
                if (showUnfollowOption) {
                    // Unfollow is shown but disabled when only one tile remains, or two with cover
                    // stories, so the last followed section cannot be removed this way.
                    val enable = items.size > if (showCoverStories) 2 else 1
                    menu.addItemWithId(R.string.unfollow_button, enable) {
                        val alert = ErrorDialogBuilder()
                        alert.setTitle(R.string.remove_subscription_alert_title)
                        alert.setMessage(StringFormat.format(flipboardActivity.getString(R.string.remove_subscription_alert_message), section.title))
                        alert.setPositiveButton(R.string.unfollow_button)
                        alert.setNegativeButton(R.string.cancel_button)
                        // Unfollowing happens only after the user confirms in the dialog.
                        alert.setListener(object : AlertListener() {
                            override fun onPositiveClick(dialog: DialogFragment) {
                                FlipboardManager.instance.currentUser.unfollowSection(section, true, navFrom, null, null)
                            }
                        })
                        alert.show(flipboardActivity, "unfollow_confirmation")
                    }
                }
                menu.show()
            }
        }
    }

    /**
     * Items count as the same when their remoteId matches, and getOrNull lets out-of-range
     * positions compare as null. When titlesChanged is true, every matched item reports changed
     * contents, so all tiles rebind.
     */
    private class SectionDiffCallback(
        private val oldList: List<Section>,
        private val newList: List<Section>,
        private val titlesChanged: Boolean
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList.getOrNull(oldItemPosition)?.remoteId == newList.getOrNull(newItemPosition)?.remoteId
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return !titlesChanged && areItemsTheSame(oldItemPosition, newItemPosition)
        }
    }

    /**
     * The list is copied before the first entry may be removed, so the caller's list is left
     * untouched. Without cover stories, a first section flagged hidden from the TOC is dropped.
     * The current filter is then reapplied without scrolling.
     */
    private fun updateSections(newOrderedSections: List<Section>, titlesChanged: Boolean) {
        val newSections = newOrderedSections.toMutableList()
        if (!showCoverStories && newSections.firstOrNull()?.isHiddenFromToc == true) {
            newSections.removeAt(0)
        }
        sections.clear()
        sections.addAll(newSections)
        applyFilter(model.filterCategory, model.filterText, model.sortOrder, false, titlesChanged)
    }

    /**
     * Rebuilds the shown list from sections, hands it to the adapter, then stores the inputs in
     * the model so later calls and the filter sheet start from them.
     */
    private fun applyFilter(
        category: TocFilterCategory,
        searchText: CharSequence,
        sortOrder: TocSortOrder,
        scrollToTop: Boolean,
        titlesChanged: Boolean
    ) {
        filteredSections.clear()
        // No filtering means category ALL, blank search and the user's own order; only then is the
        // full list shown as is and reordering allowed.
        val noFiltering = category == TocFilterCategory.ALL && searchText.isBlank() && sortOrder == TocSortOrder.USER_DEFINED
        if (noFiltering) {
            filteredSections.addAll(sections)
        } else {
            var list = sections.toList()
            // Filters run in order: category first, then a case-insensitive title match, then an
            // optional alphabetical sort. Sections with a null title never match a search.
            if (category != TocFilterCategory.ALL) {
                list = list.filter { category == it.toCategory() }
            }
            if (!searchText.isBlank()) {
                list = list.filter { it.title?.contains(searchText, ignoreCase = true) == true }
            }
            if (sortOrder == TocSortOrder.ALPHABETICAL) {
                list = list.sortedWith(SectionTitleComparator())
            }
            filteredSections.addAll(list)
        }
        tileAdapter.updateItems(filteredSections, titlesChanged)
        if (scrollToTop) {
            tocRecyclerView.scrollToPosition(0)
            scrollOffset = 0f
            filterBarContainer.translationY = 0f
        }
        model.canReorder = noFiltering
        model.filterCategory = category
        model.filterText = searchText
        model.sortOrder = sortOrder
        // The filter button turns brand red when a category or alphabetical sort applies; search
        // text alone leaves it at the reduced-contrast colour.
        val newColor = if (category == TocFilterCategory.ALL && sortOrder == TocSortOrder.USER_DEFINED) buttonReducedContrastColor else brandRedColor.value
        filterButton.setDefaultColor(newColor)
    }

    /**
     * Any service other than "flipboard" counts as a social source before profile or magazine is
     * checked. OTHER can result here, though the filter sheet offers no action for it.
     */
    private fun Section.toCategory(): TocFilterCategory {
        return if (serviceName != "flipboard") {
            TocFilterCategory.SOCIAL_SOURCES
        } else if (isProfile()) {
            TocFilterCategory.PROFILES
        } else if (isMagazine()) {
            TocFilterCategory.MAGAZINES
        } else {
            TocFilterCategory.OTHER
        }
    }

    /**
     * compareValues orders null titles before all others.
     */
    private class SectionTitleComparator : Comparator<Section> {
        override fun compare(left: Section, right: Section): Int {
            return compareValues(left.title, right.title)
        }
    }

    /**
     * Skips the whole refresh while the current user is updating. Otherwise it loads sections from
     * two positions before the first visible tile to two after the last, clamped to the list, that
     * are stale or already refreshing.
     */
    private fun refreshVisibleSections(interactive: Boolean) {
        if (FlipboardManager.instance.currentUser.isUpdating) {
            return
        }
        val firstVisiblePosition = gridLayoutManager.findFirstVisibleItemPosition()
        val lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition()
        val total = lastVisiblePosition - firstVisiblePosition + 1
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.main) Logger.mainTag else "${Logger.mainTag}: ${logger.name}",
                    "Visible indices: [$firstVisiblePosition, $lastVisiblePosition] | total: $total")
        }

        // With no visible items, the two find calls return -1, so total becomes -1 - (-1) + 1 = 0
        // and nothing is loaded.
        if (total == 0) {
            // No visible sections to refresh
            return
        }
        // Works on a copy so changes to filteredSections during the loop cannot shift the indices
        // being read.
        val list = ArrayList(filteredSections)
        val fromIndex = (firstVisiblePosition - 2).coerceAtLeast(0)
        // E.g. visible 5..10 in a 12-item list gives 3..11. With an empty list, lastIndex is -1,
        // so toIndex falls below fromIndex and the range check below skips loading.
        val toIndex = (lastVisiblePosition + 2).coerceAtMost(list.lastIndex)
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.main) Logger.mainTag else "${Logger.mainTag}: ${logger.name}",
                    "Attempting to refresh sections at indices: $fromIndex -> $toIndex")
        }
        if (toIndex >= fromIndex) {
            val sectionMap = ArrayMap<Int, Section>(toIndex - fromIndex + 1)
            val now = System.currentTimeMillis()
            for (index in fromIndex..toIndex) {
                val section = list[index]
                val millisSinceUpdate = now - section.lastUpdated
                // A section is reloaded when it was last updated more than ten minutes ago or is
                // still marked as refreshing.
                if (millisSinceUpdate > 10 * DateUtils.MINUTE_IN_MILLIS || section.isRefreshing) {
                    if (logger.isEnabled) {
                        Log.d(if (logger === Logger.main) Logger.mainTag else "${Logger.mainTag}: ${logger.name}",
                                "Refreshing $index : ${section.title}")
                    }
                    sectionMap[index] = section
                } else {
                    if (logger.isEnabled) {
                        Log.d(if (logger === Logger.main) Logger.mainTag else "${Logger.mainTag}: ${logger.name}",
                                "Skipping $index : ${section.title} (updated ${millisSinceUpdate / 1000f} seconds ago)")
                    }
                }
            }
            if (sectionMap.isNotEmpty()) {
                // The interactive flag is passed negated as the second argument, and the
                // per-section item count comes from the constructor.
                SectionActions.loadSections(sectionMap.values, !interactive, isPrefetch = false, numberOfItemsToLoadPerSection)
            }
        }
    }

     /**
      * Fetches the user's boards on an IO thread, turns those without a root topic into saved
      * sections, and then updates the custom feeds grid on the main thread. skipPreFetch is passed
      * through as the adapter's titlesChanged flag.
      */
     private fun loadCustomFeeds(skipPreFetch: Boolean) {
         val allBoardsObservable = FlipboardManager.instance.userService.getBoards()
         RxUtils.observeOnMain(RxUtils.subscribeOnIo(allBoardsObservable))
             .e0 {
                 val sectionList = mutableListOf<Section>()
                 for (result in it.results) {
                     // Boards that belong to a topic are not custom feeds
                     if (result.rootTopic?.remoteid != null) {
                         continue
                     }
                     // Each board is looked up or created as a user section, stamped with a fixed
                     // rootTopic marker and saved before it is listed.
                     val section = FlipboardManager.instance.currentUser.getSectionById(result.remoteid, result.feedType, result.title, result.service, result.imageUrl, false).apply {
                         meta.rootTopic = "no_root_topic-bag_board"
                         save()
                     }
                     sectionList.add(section)
                 }
                 sectionList
             }
             .E {
                 customFeedsAdapter.updateItems(it, skipPreFetch)
                 // A non-empty result shows the list and loads each feed's items; an empty one
                 // switches the tab to its empty container.
                 if (it.isNotEmpty()) {
                     setCustomFeedsVisible(false)
                     SectionActions.loadSections(it, true, isPrefetch = false, numberOfItemsToLoadPerSection)
                 } else {
                     setCustomFeedsVisible(true)
                 }
             }
             .b(EmptyConsumer())
     }

    companion object
}
