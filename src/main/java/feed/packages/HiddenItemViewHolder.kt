/*
 * Shows the message of a HiddenItem together with a control that opens mute settings through the
 * action handler.
 */
package feed.packages

import ads.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.service.Section

class HiddenItemViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
        PackageItemViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.package_hidden_item, parent, false)) {

    private val messageView: TextView = itemView.findViewById(R.id.package_hidden_item_message)
    private val manageMutedSourcesView = itemView.findViewById<View>(R.id.package_hidden_item_manage_muted_sources)

    init {
        manageMutedSourcesView.setOnClickListener { onManageClick(it) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val viewItem = packageItem as HiddenItem
        // Newlines in the resource text become spaces so the message reads as one line of prose,
        // e.g. "Hidden\nitem" shows as "Hidden item".
        messageView.text = itemView.context.getString(viewItem.messageResId).replace("\n", " ")
    }

    private fun onManageClick(view: View) {
        actionHandler.openMuteSettings()
    }
}
