/*
 * Binds a list of SectionListItem2 entries to RecyclerView rows with two layouts: a header row and
 * a list row. getItemViewType asks each item for its view type, onCreateViewHolder maps 0 to a
 * header holder and 1 to a list-row holder, and onBindViewHolder passes the item to that holder's
 * bind, which casts it to the subtype it expects. Click listeners are attached at bind time and
 * call the item's own callbacks, so the adapter keeps no click state.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ui.ViewUtils
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager

/*
 * SectionItemAdapter lays out a list of headers, action items and image action items
 */
class SectionItemAdapter : RecyclerView.Adapter<SectionItemAdapter.BaseViewHolder>() {

    /**
     * Assigning a new list calls no notify method; the list is read on each count, view-type and
     * bind call.
     */
    var items: List<SectionListItem2> = emptyList()

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // An index outside items throws here.
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            // Any viewType other than 0 or 1 throws IllegalArgumentException.
            0 -> HeaderViewHolder(parent)
            1 -> ItemViewHolder(parent)
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The holder chosen for a row depends entirely on the value this item returns.
        return items[position].viewType()
    }

    /**
     * Serves both ImageActionItem and ActionListItem rows, resetting every view each row uses so a
     * recycled row shows nothing from its previous item.
     */
    private class ItemViewHolder(parent: ViewGroup)
        : BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)) {

        private val icon: ImageView = itemView.findViewById(R.id.list_item_icon)
        private val badge: AttributionBadgeView = itemView.findViewById(R.id.list_item_icon_badge)
        private val title: TextView = itemView.findViewById(R.id.list_item_title)
        private val description: TextView = itemView.findViewById(R.id.list_item_description)
        private val action: ImageView = itemView.findViewById(R.id.list_item_action)

        override fun bind(item: SectionListItem2) {
            when (item) {
                is ImageActionItem -> {

                    // update the icon
                    val context = itemView.context
                    // The builder is reassigned only when a round border is wanted; the
                    // placeholder applies in both cases.
                    var imageBuilder = ImageManager.newRequestBuilder(context)
                            .placeholderRes(item.placeholderResId)

                    if (item.isClipRound) {
                        imageBuilder = imageBuilder.withDefaultBorder()
                    }

                    // validImage takes priority; image is used only when validImage is null.
                    if (item.validImage != null) {
                        imageBuilder.withValidImage(item.validImage).intoImageView(icon)
                    } else {
                        imageBuilder.withImage(item.image).intoImageView(icon)
                    }

                    // update the badge
                    val serviceIcon = FlipboardManager.instance().getServiceIcon(item.service)
                    // The badge is shown only when the manager returns an icon for the item's
                    // service, and is hidden otherwise.
                    if (serviceIcon != null) {
                        badge.setBadgeUrl(serviceIcon)
                        badge.visibility = View.VISIBLE
                    } else {
                        badge.visibility = View.GONE
                    }

                    // update the text
                    title.text = item.title
                    ViewUtils.setTextOrGone(description, item.description)

                    // The listener is replaced on every bind, so a recycled row calls the current
                    // item's callbacks.
                    itemView.setOnClickListener { view: View -> onItemClicked(item, view) }

                    // update the action
                    if (item.actionIconResId != 0) {
                        val context = itemView.context
                        // The drawable is tinted only when a tint color resource is set; otherwise
                        // it is used as loaded, and a null drawable clears the image.
                        val actionIcon = ViewUtils.getDrawable(context, item.actionIconResId)?.let {
                            if (item.actionIconTintColorResId != 0) {
                                ViewUtils.tintDrawable(it, ViewUtils.getColor(itemView.context, item.actionIconTintColorResId))
                            } else it
                        }
                        action.setImageDrawable(actionIcon)
                        action.visibility = View.VISIBLE
                    } else {
                        // An actionIconResId of 0 means no action icon is shown.
                        action.visibility = View.GONE
                    }
                    // This listener is attached even when the action icon is hidden.
                    action.setOnClickListener { view: View -> onItemActionClicked(item, view) }
                }
                is ActionListItem -> {
                    icon.setImageResource(item.actionIconResId)
                    // The badge and action views are hidden here so they do not keep what an
                    // earlier ImageActionItem set.
                    badge.visibility = View.GONE
                    title.text = item.actionName
                    ViewUtils.setTextOrGone(description, item.actionDescription)
                    action.visibility = View.GONE

                    itemView.setOnClickListener { view: View -> onActionItemClicked(item, view) }
                }
                is SimpleActionItem -> {
                    // headers are bound by HeaderViewHolder
                }
            }
        }

        /**
         * This cast holds because this listener is attached only in the ImageActionItem branch.
         */
        private fun onItemClicked(item: SectionListItem2, view: View) {
            (item as ImageActionItem).openItem.invoke()
        }

        /**
         * doAction may be null; a tap then does nothing.
         */
        private fun onItemActionClicked(item: SectionListItem2, view: View) {
            (item as ImageActionItem).doAction?.invoke()
        }

        /**
         * Attached only for ActionListItem rows, so this cast matches.
         */
        private fun onActionItemClicked(item: SectionListItem2, view: View) {
            (item as ActionListItem).doAction.invoke()
        }
    }

    private class HeaderViewHolder(parent: ViewGroup)
        : BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_header, parent, false)) {

        private val title: TextView = itemView.findViewById(R.id.list_header_title)
        private val action: TextView = itemView.findViewById(R.id.list_header_action)

        /**
         * A view type of 0 from any item other than a SimpleActionItem throws ClassCastException
         * here.
         */
        override fun bind(item: SectionListItem2) {
            (item as SimpleActionItem).let { header ->
                title.setText(header.title)
                ViewUtils.setTextOrGone(action, header.actionName)

                // The listener is attached even when the action text is hidden.
                action.setOnClickListener { view: View -> onHeaderActionClick(header, view) }
            }
        }

        private fun onHeaderActionClick(header: SimpleActionItem, view: View) {
            header.doAction.invoke()
        }
    }

    /**
     * Both holders extend this type, so onBindViewHolder can call bind without knowing which
     * layout it holds.
     */
    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: SectionListItem2)
    }

}
