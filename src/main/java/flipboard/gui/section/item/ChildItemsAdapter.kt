package flipboard.gui.section.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.FLMediaView
import ads.getActivity
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.model.toValidSectionLink
import flipboard.service.Section

/**
 * The items of a group (a storyboard's slides, a discovery module's sections, a pagebox's items),
 * one card each ([cardLayout]: a picture, a title and a second line), for the carousels, grids and
 * lists inside a page's item. A card carries its item as its tag; a tap hands both to [onItemClick].
 */
class ChildItemsAdapter(
    @LayoutRes private val cardLayout: Int,
    private val onItemClick: (View, FeedItem) -> Unit,
) : RecyclerView.Adapter<ChildItemsAdapter.CardHolder>() {

    var items: List<FeedItem> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class CardHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: FLMediaView? = view.findViewById(R.id.child_item_image)
        val title: TextView? = view.findViewById(R.id.child_item_title)
        val subtitle: TextView? = view.findViewById(R.id.child_item_subtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder =
        CardHolder(LayoutInflater.from(parent.context).inflate(cardLayout, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        val item = items[position]
        PageItemView.showImage(holder.image, item.availableImage)
        PageItemView.showText(holder.title, item.title ?: item.section?.title)
        PageItemView.showText(holder.subtitle, item.section?.description ?: PageItemView.attributionOf(item))
        holder.itemView.tag = item
        holder.itemView.setOnClickListener { onItemClick(it, item) }
    }

    companion object {
        /**
         * Opens [item], tapped on [card] in [section]: a section link opens that section, any other
         * item opens on its own screen as a tap in the feed does. An item the app can't show opens
         * nothing.
         */
        fun openChild(card: View, section: Section?, item: FeedItem, navFrom: String) {
            if (item.isSection) {
                item.toValidSectionLink()?.let { SectionLinkNavigator.create(it).open(card.context, navFrom) }
            } else {
                val validItem = item.toValidItem(false) ?: return
                SectionItemOpener.openItem(validItem, section ?: Section(item), null, card.getActivity(), false, card, navFrom)
            }
        }
    }
}
