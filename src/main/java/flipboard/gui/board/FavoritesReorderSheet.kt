/*
 * Shows a bottom sheet where the user edits their home favorites. The list shows the cover stories
 * section first, then each favorite, then a hidden-sections header and the opted-out sections. The
 * outer class owns the `items` list, which `updateSections` rebuilds from either a one-time
 * network load or a favorites-updated bus event. The inner adapter renders that list; through
 * `DragCallback` it moves entries locally in `onItemMove` and sends each drop to the server in
 * `persistReorder`. Row buttons remove, delete, hide, unhide or personalize sections, and usage
 * events record entering the sheet, each action and whether anything changed on dismiss. `show`
 * must run before any path that dismisses the dialog.
 */
package flipboard.gui.board

import usage.UsageEventFactory
import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.reporting.FavoritesReorderItemView
import boards.showDeleteConfirmation
import ads.reporting.submitEditEvent
import com.google.android.material.bottomsheet.BottomSheetDialog
import dialogs.AlertListener
import dialogs.ErrorDialogBuilder
import dialogs.ProgressDialogFragment
import dragdrop.DragCallback
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.io.ApiResponse
import flipboard.io.FlipNetwork
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import util.RxUtils
import utils.StringFormat
import rx.EmptyConsumer
import lifecycle.LifecycleBinder
import ads.getActivity

/**
 * Passing a non-null onItemRemovedDismissListener switches the sheet into a mode where drag
 * handles and personalize controls are hidden, and a successful remove or delete invokes the
 * listener and then closes the sheet.
 */
internal class FavoritesReorderSheet(
  private val activity: FlipboardActivity,
  private val navMethod: UsageEvent.MethodEventData,
  private val onItemRemovedDismissListener: (() -> Unit)? = null,
) {
  /**
   * Inflated without a parent; it becomes the bottom sheet content and is the lifecycle anchor for
   * the bus subscription and the hide and unhide calls.
   */
  private val view: View = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
  private val countView: TextView = view.findViewById(R.id.favorites_reorder_count)
  private val recyclerView: RecyclerView = view.findViewById(R.id.favorites_reorder_recycler_view)
  /**
   * Flat backing list for the adapter: index 0 is cover stories, then favorites in the order
   * received, then optionally a title entry followed by hidden sections. Drag moves mutate it
   * directly.
   */
  private val items: MutableList<BoardMenuEntry> = ArrayList<BoardMenuEntry>()
  private val adapter = FavoritesReorderAdapter()
  /**
   * Assigned in init only after the adapter exists, because the drag callback is built around that
   * adapter.
   */
  private val itemTouchHelper: ItemTouchHelper

  /**
   * Set only in show(); the personalize, delete and remove paths call dismiss on it, so calling
   * them before show() throws UninitializedPropertyAccessException.
   */
  private lateinit var dialog: Dialog
  /**
   * Remote ids of hidden sections already reported as viewed, so rebinding the same row on scroll
   * or refresh submits the display event only once per sheet instance.
   */
  private val hiddenSeenIds = mutableSetOf<String>()
  /**
   * Reported as success on dismiss; set by any persisted drag and by any remove-button tap, even
   * if the user then cancels the menu.
   */
  private var reordered = false
  private val dismissOnItemRemoved = onItemRemovedDismissListener != null

  init {
    this.recyclerView.adapter = this.adapter
    val layoutManager = LinearLayoutManager(activity, 1, false)
    this.recyclerView.layoutManager = layoutManager
    // Any FavoritesUpdated event on the bus rebuilds the list on the main thread while the view is
    // alive; all other event types are ignored.
    RxUtils.observeOnMain(LifecycleBinder.bind(FlipNetwork.eventBus.events(), this.view)).doOnNext { userCacheEvent ->
      if (userCacheEvent is FlipNetwork.UserCacheEvent.FavoritesUpdated) {
        updateSections(userCacheEvent.favoritesAndOptOuts.favorites, userCacheEvent.favoritesAndOptOuts.optOuts)
      }
    }.subscribe(EmptyConsumer())
    // Initial load runs on IO and is delivered on main; errors are only printed, so the list stays
    // empty until an update event arrives.
    RxUtils.observeOnMain(RxUtils.subscribeOnIo(FlipNetwork.loadFavoritesAndOptOuts())).subscribe(object : EmptyConsumer<ApiResponse>() {
      override fun onError(e: Throwable) {
        e.printStackTrace()
      }

      override fun onNext(favoritesAndOptOuts: ApiResponse) {
        updateSections(favoritesAndOptOuts.favorites, favoritesAndOptOuts.optOuts)
      }

    })
    val simpleItemTouchCallback = DragCallback(this.adapter, layoutManager, false)
    itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
    itemTouchHelper.attachToRecyclerView(this.recyclerView)
  }

  /**
   * Creates a new BottomSheetDialog around the same view and stores it before showing, so later
   * dismiss calls have a target.
   */
  fun show() {
    val bottomSheetDialog = BottomSheetDialog(this.activity)
    bottomSheetDialog.setContentView(this.view)
    bottomSheetDialog.setOnDismissListener { di ->
        onSheetDismissed(di)
    }
    this.dialog = bottomSheetDialog
    bottomSheetDialog.show()
    val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
    event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_sheet)
    event.submit()
  }

  /**
   * Logs whether anything changed: success is 1 if a drag was persisted or the remove button was
   * tapped, otherwise 0.
   */
  private fun onSheetDismissed(di: DialogInterface?) {
      val event = UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section)
    event.set(UsageEvent.CommonEventData.success, if (reordered) 1 else 0)
    event.set(UsageEvent.CommonEventData.target_id, navMethod)
    event.submit()
  }

  /**
   * Rebuilds the whole list and refreshes the adapter. Example: favorites [A, B] and no opt-outs
   * give [cover, A, B]; adding opt-out C gives [cover, A, B, header, C].
   */
  private fun updateSections(favorites: List<Section>, optOuts: List<Section>) {
    this.items.clear()
    val list = this.items
    val coverStories: Section = FlipboardManager.instance.currentUser.getCoverStoriesSection()
    list.add(BoardMenuEntry.SectionEntry(coverStories, true))
    val list2 = this.items
    val arrayList: MutableList<BoardMenuEntry> = ArrayList<BoardMenuEntry>(favorites.size)
    for (favorite: Section in favorites) {
      arrayList.add(BoardMenuEntry.SectionEntry(favorite, true))
    }
    list2.addAll(arrayList)
    if (!optOuts.isEmpty()) {
      this.items.add(BoardMenuEntry.TitleEntry(R.string.hidden_item_text_hidden))
      val list3 = this.items
      val arrayList2: MutableList<BoardMenuEntry> = ArrayList<BoardMenuEntry>(optOuts.size)
      for (optOut: Section in optOuts) {
        arrayList2.add(BoardMenuEntry.SectionEntry(optOut, false))
      }
      list3.addAll(arrayList2)
    }
    this.adapter.notifyDataSetChanged()
    // The count shows only favorites that are not dynamic feeds, and the cover stories entry is
    // never counted; e.g. favorites A (dynamic), B and C give 2 against the configured maximum.
    this.countView.setText(StringFormat.format(this.activity.getString(R.string.x_of_y), favorites.count { section ->
      !section.meta.dynamicFeed
    }, AppSettings.getConfig().maxFavoritesCount))
  }

  internal inner class FavoritesReorderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragCallback.Listener {
    // 1: hidden-sections header, 2: favorite section, 3: hidden section
    override fun getItemViewType(position: Int): Int {
      // The `when` is exhaustive over the two entry types, so any new BoardMenuEntry subtype must
      // be given a view type here.
      return when (val entry = items.get(position)) {
        is BoardMenuEntry.TitleEntry -> 1
        is BoardMenuEntry.SectionEntry -> if (entry.isFavorite) 2 else 3
      }
    }

    /**
     * A holder paired with the wrong entry type is silently left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      val entry: BoardMenuEntry = items.get(position)
      if (holder is SectionItemHolder && entry is BoardMenuEntry.SectionEntry) {
        holder.bind(entry.section, entry.isFavorite)
      } else if (holder is HiddenHeaderHolder && entry is BoardMenuEntry.TitleEntry) {
        holder.textView.setText(entry.titleRes)
      }
    }

    override fun getItemCount(): Int {
      return items.size
    }

    /**
     * Types 2 and 3 share SectionItemHolder; bind() tells favorites and hidden sections apart
     * through isFavorite.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) HiddenHeaderHolder(parent) else SectionItemHolder(parent)
      }

    /**
     * Uses the flag set at the holder's last bind, so header rows and non-reorderable sections can
     * never be picked up.
     */
    override fun canDragViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
      return viewHolder is SectionItemHolder && viewHolder.isReorderable()
    }

    /**
     * Shows a blocking progress dialog and converts adapter positions into indices among
     * reorderable sections only, leaving out the header, dynamic feeds and for-you sections. Both
     * positions are looked up in items as already rearranged by onItemMove.
     */
    override fun persistReorder(startDragPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder?, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder?) {
      val dialog = ProgressDialogFragment()
      dialog.setMessage(R.string.reordering_process)
      dialog.show(this@FavoritesReorderSheet.activity, "reordering")
      this@FavoritesReorderSheet.reordered = true
      val filterIsInstance = items.filterIsInstance<BoardMenuEntry.SectionEntry>()
      // Positions are sent relative to the sections that can actually be reordered
      val reorderableEntries: MutableList<BoardMenuEntry.SectionEntry> = ArrayList<BoardMenuEntry.SectionEntry>()
      for (obj in filterIsInstance) {
          if (!(obj.section.meta.dynamicFeed || obj.section.isForYou())) {
          reorderableEntries.add(obj)
        }
      }
      // doFinally closes the progress dialog whether the move succeeds or fails; the chain is
      // bound to the activity's lifecycle.
      val observable = RxUtils.observeOnMain(RxUtils.subscribeOnIo(FlipNetwork.moveFavorite(reorderableEntries.indexOf(items[startDragPosition]), reorderableEntries.indexOf(items[dropPosition])))).doFinally {
          dismissDialog(dialog)
        }
      LifecycleBinder.bind(observable, this@FavoritesReorderSheet.activity).subscribe(ReorderErrorObserver())
    }
    override fun onSelectedChanged(actionState: Int) {}

    /**
     * Removing and then inserting at the target index shifts the entries in between. Example: [X,
     * Y, Z] moving 0 to 2 gives [Y, Z, X], which matches notifyItemMoved(0, 2).
     */
    override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
      val adapterPosition: Int = draggedViewHolder.adapterPosition
      val adapterPosition2: Int = targetViewHolder.adapterPosition
        items.add(adapterPosition2, items.removeAt(adapterPosition))
      this.notifyItemMoved(adapterPosition, adapterPosition2)
    }

    private fun dismissDialog(dialog: ProgressDialogFragment) {
      dialog.dismiss()
    }

    internal inner class ReorderErrorObserver : EmptyConsumer<ApiResponse>() {
      /**
       * Only failures are handled: the error is printed and a retry-later dialog is shown over the
       * activity.
       */
      override fun onError(e: Throwable) {
        e.printStackTrace()
        val errorDialog = ErrorDialogBuilder()
        errorDialog.setTitle(R.string.compose_upload_failed_title)
        errorDialog.setMessage(R.string.please_try_again_later)
        errorDialog.show(this@FavoritesReorderSheet.activity, "error")
      }

    }
    /**
     * The header layout's root must be a TextView, or the cast fails when the holder is created.
     */
    private inner class HiddenHeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.favorites_reorder_hidden_header, parent, false)) {
      val textView: TextView = itemView as TextView
    }
    /**
     * The row view is built in code, so its size is set in init: -1 is MATCH_PARENT width, and the
     * height comes from a dimension resource.
     */
    internal inner class SectionItemHolder(parent: ViewGroup) : RecyclerView.ViewHolder(FavoritesReorderItemView(parent.context)) {
      private val reorderItemView = itemView as FavoritesReorderItemView
      private var reorderable = true

      init {
        this.itemView.layoutParams = ViewGroup.LayoutParams(-1, this.itemView.context.resources.getDimensionPixelOffset(R.dimen.favorites_reorder_item_height))
      }

      /**
       * Holders are recycled, so every visibility, icon and listener is reassigned on each bind
       * rather than only when a condition holds.
       */
      fun bind(section: Section, isFavorite: Boolean) {
        val remoteId = section.remoteId
        if (!isFavorite && !hiddenSeenIds.contains(remoteId)) {
          hiddenSeenIds.add(remoteId)
          val event = UsageEventFactory.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.display_item, section)
          event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hidden_section_viewed)
          event.submit()
        }
          // Only favorites that are neither for-you nor dynamic are draggable, and nothing is
          // draggable in dismiss mode.
          this.reorderable = (!section.isForYou() && !section.meta.dynamicFeed) && (isFavorite && !dismissOnItemRemoved)
        this.reorderItemView.removeButton.setVisibility(if (!section.isForYou()) View.VISIBLE else View.GONE)
        // In dismiss mode the handle is GONE; otherwise non-draggable rows keep an INVISIBLE
        // handle, so their content lines up with draggable rows.
        this.reorderItemView.reorderHandleView.setVisibility(if (this.reorderable) View.VISIBLE else if (dismissOnItemRemoved) View.GONE else View.INVISIBLE)
        val showPersonalize = section.isPersonalizable() && !section.isReadOnly() && !dismissOnItemRemoved
        this.reorderItemView.titleIconView.setVisibility(if (showPersonalize) View.VISIBLE else View.GONE)
        this.reorderItemView.personalizeButton.setVisibility(if (showPersonalize) View.VISIBLE else View.GONE)
        if (isFavorite) {
          this.reorderItemView.removeButton.setImageResource(R.drawable.dismiss)
        } else {
          this.reorderItemView.removeButton.setImageResource(R.drawable.reorder_add)
        }
        val textView = this.reorderItemView.titleTextView
        textView.setText(if (section.useAlternateTitle()) section.alternateTitle else section.title)
        // Uses the cover item's available image if there is one, otherwise the configured default
        // magazine image.
        val coverItem: FeedItem? = section.getGraphFeedInfo()

        val image: Image? = if (coverItem != null) coverItem.availableImage else null
        if (image != null) {
          ImageManager.newRequestBuilder(this@FavoritesReorderSheet.activity).withImage(image).intoImageView(this.reorderItemView.itemImageView)
        } else {
          ImageManager.newRequestBuilder(this@FavoritesReorderSheet.activity).withImageUrl(AppSettings.getConfig().defaultMagazineImageURLString).intoImageView(this.reorderItemView.itemImageView)
        }
        // The sheet is dismissed before the customize screen opens, so the two never stack.
        this.reorderItemView.personalizeButton.setOnClickListener{
            this@FavoritesReorderSheet.dialog.dismiss()
            BoardCustomizePresenter.show(this@FavoritesReorderSheet.activity, section, UsageEvent.MethodEventData.personalize, "edit_home")
        }
        // Favorite and dynamic: hide-permanently menu. Favorite, user-owned and writable: menu
        // with remove or delete. Any other favorite: remove confirmation. Hidden and dynamic:
        // unhide. Hidden and not dynamic: only marks the sheet as changed.
        this.reorderItemView.removeButton.setOnClickListener{ clickedView ->
            reordered = true
          if (isFavorite) {
            if (section.meta.dynamicFeed) {
              val alertEvent = UsageEventFactory.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.enter, section)
              alertEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_alert)
              alertEvent.submit()
              val menu = OverflowMenu(this@FavoritesReorderSheet.activity, clickedView)
              menu.addItemWithId(R.string.hide_permanently) {
                this@FavoritesReorderSheet.activity.loadingDialog.show()
                // The hide result is not used here, so the list changes only when a
                // favorites-updated event or another updateSections call arrives.
                LifecycleBinder.bind(RxUtils.observeOnMain(FlipNetwork.hideSection(section)), this@FavoritesReorderSheet.view)
                  .doFinally {
                    this@FavoritesReorderSheet.activity.hideLoading()
                  }.subscribe(EmptyConsumer())
                val confirmEvent = UsageEventFactory.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section)
                confirmEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_confirm)
                confirmEvent.submit()
              }
              menu.show()
            } else if (section.isUserOwned() && !section.isReadOnly()) {
              val menu = OverflowMenu(this@FavoritesReorderSheet.activity, clickedView)
              val removeTitle = this@FavoritesReorderSheet.activity.getString(R.string.action_sheet_remove_from_home)
              menu.addItemWithTitle(removeTitle) {
                showRemoveSheet(section)
              }
              val deleteTitle = this@FavoritesReorderSheet.activity.getString(R.string.action_sheet_delete_section)
              menu.addItemWithTitle(deleteTitle) {
                // The delete callback supplies fresh lists; the sheet rebuilds from them and, in
                // dismiss mode, notifies the listener before closing.
                showDeleteConfirmation(section, this@FavoritesReorderSheet.activity, section.boardId, this@FavoritesReorderSheet.navMethod, "edit_home"){newFavoritesList, newOptOutsList ->
                  this@FavoritesReorderSheet.updateSections(newFavoritesList, newOptOutsList)
                  if (this@FavoritesReorderSheet.dismissOnItemRemoved) {
                      this@FavoritesReorderSheet.onItemRemovedDismissListener?.invoke()
                    this@FavoritesReorderSheet.dialog.dismiss()
                  }
                }
              }
              menu.show()
            } else {
              showRemoveSheet(section)
            }
          } else if (section.meta.dynamicFeed){
              val event = UsageEventFactory.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section)
              event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_unhide)
              event.submit()
              this@FavoritesReorderSheet.activity.loadingDialog.show()
              // As with hide, the loading dialog is cleared in doFinally, and the unhide response
              // itself is not applied to the list.
              LifecycleBinder.bind(RxUtils.observeOnMain(FlipNetwork.unhideSection(section)), this@FavoritesReorderSheet.view)
                  .doFinally {
                      this@FavoritesReorderSheet.activity.hideLoading()
                  }.subscribe(EmptyConsumer())
          }
        }
        // Pressing the handle starts a drag at once, without a long press; returning false lets
        // the event continue to other handlers.
        this.reorderItemView.reorderHandleView.setOnTouchListener{_, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
              this@FavoritesReorderSheet.itemTouchHelper.startDrag(this@SectionItemHolder)
            }
          false
        }
      }

      fun isReorderable(): Boolean {
        return this.reorderable
      }

      /**
       * The activity is resolved from the row view; the confirmation callback is delegated to
       * RemoveConfirmDialogAction.
       */
      fun showRemoveSheet(section: Section) {
        val alert = ErrorDialogBuilder()
        alert.setTitle(getActivity(this.itemView).resources.getString(R.string.action_sheet_remove_from_home))
        alert.setPositiveButton(R.string.remove_button)
        alert.setNegativeButton(R.string.cancel_button)
        alert.setListener(RemoveConfirmDialogAction(section, this, this@FavoritesReorderSheet))
        alert.show(getActivity(this.itemView), "remove_from_home")
      }

      internal inner class RemoveConfirmDialogAction(private val section: Section, private val holder: SectionItemHolder, private val sheet: FavoritesReorderSheet) :
              AlertListener() {
        /**
         * Removes the favorite with source "carousel". On success it logs 1, rebuilds the list
         * from the returned lists and, in dismiss mode, invokes the listener and closes the sheet;
         * on error it logs 0.
         */
        override fun onPositiveClick(dialog: DialogFragment) {
          val observable = RxUtils.observeOnMain(RxUtils.subscribeOnIo(FlipNetwork.removeFavorite(section, "carousel")))
          LifecycleBinder.bind(observable, getActivity(this.holder.itemView))
            .doOnNext { (favorites, optOuts) ->
              submitEditEvent(section, UsageEvent.EventDataType.remove_from_home, sheet.navMethod, "edit_home", 1)
              sheet.updateSections(favorites, optOuts)
              if (sheet.dismissOnItemRemoved) {
                sheet.onItemRemovedDismissListener?.invoke()
                sheet.dialog.dismiss()
              }
            }
            .doOnError {
              submitEditEvent(section, UsageEvent.EventDataType.remove_from_home, sheet.navMethod, "edit_home", 0)
            }
            .subscribe(EmptyConsumer())
        }

      }
    }
  }
}
