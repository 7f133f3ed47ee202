/*
 * Feeds a RecyclerView from a fixed list of feed items, read only by index. Each row inflates
 * item_similar_item; binding sets the title, loads the image through ImageManager when there is
 * one, and attaches a tap listener. A tap opens the item through SectionItemOpener with the
 * "roundup" origin.
 */
package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ads.getActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * The side-scrolling carousel of a round-up item: the stories like it ([items]), each a card with
 * its image and title; a tap opens the story, telling its place in the carousel.
 */
class SimilarItemsAdapter(
    private val context: Context,
    private val section: Section,
    private val items: List<FeedItem>,
) : RecyclerView.Adapter<SimilarItemsAdapter.SimilarItemHolder>() {

    class SimilarItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.similar_item_image)
        val titleView: TextView = view.findViewById(R.id.similar_item_title)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimilarItemHolder =
        SimilarItemHolder(LayoutInflater.from(context).inflate(R.layout.item_similar_item, parent, false))

    override fun onBindViewHolder(holder: SimilarItemHolder, position: Int) {
        val item = items[position]
        holder.titleView.text = item.strippedTitle
        val image = item.availableImage
        // Visibility is set on both branches because holders are recycled, so a row would
        // otherwise keep the previous item's image state.
        if (image != null) {
            holder.imageView.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context).withImage(image).intoImageView(holder.imageView)
        } else {
            holder.imageView.visibility = View.GONE
        }
        // An item that toValidItem cannot convert makes the tap do nothing. bindingAdapterPosition
        // is read at tap time, so it follows moves since binding, and it is -1 while the holder is
        // being removed.
        holder.itemView.setOnClickListener { view ->
            val validItem = item.toValidItem() ?: return@setOnClickListener
            SectionItemOpener.openItem(
                validItem, section, holder.bindingAdapterPosition, getActivity(view),
                wasPreselected = false, viewToAnimateFrom = view, navFrom = "roundup",
            )
        }
    }
}
