/*
 * Lists the user's muted source domains and muted authors, lets each row be toggled, and unmutes
 * the unchecked ones when the screen finishes. onCreate must read the user state before it builds
 * the adapter, because the adapter's init block builds its list from that state. The adapter
 * reports whether its list is empty, and onCreate's callback shows or hides the empty view from
 * that. Toggles only change the checked flag on item objects that the adapter keeps in its authors
 * and sources lists. saveChanges later reads those same objects.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ui.ViewUtils
import ads.setTextWithDrawable
import flipboard.core.R
import flipboard.gui.TooltipPopup
import flipboard.gui.section.AttributionBadgeView
import flipboard.model.UserState

class MuteActivity : FlipboardActivity() {
    private lateinit var muteAdapter: MuteAdapter

    /**
     * Assigned in onCreate before MuteAdapter is constructed; constructing the adapter first would
     * read an uninitialized lateinit and throw.
     */
    private lateinit var state: UserState.State

    /**
     * checked starts true, meaning still muted; false marks the item for unmuting on save.
     */
    private abstract class MuteItem(
        val name: String,
        val service: String? = null,
        var checked: Boolean = true
    )

    private class MutedSourceItem(name: String) : MuteItem(name)

    /**
     * The name falls back from display name to username to an empty string, so it is never null.
     */
    private inner class MutedAuthorItem(val author: UserState.MutedAuthor) :
        MuteItem(author.authorDisplayName ?: author.authorUsername ?: "", author.serviceName)

    private inner class MuteAdapter(private val onListUpdated: (Boolean) -> Unit) :
        ListAdapter<MuteItem, MuteViewHolder>(object : DiffUtil.ItemCallback<MuteItem>() {
            /**
             * Items match by name alone, so two authors with the same display name, or a source
             * and an author sharing a name, count as the same item when diffing.
             */
            override fun areItemsTheSame(oldItem: MuteItem, newItem: MuteItem): Boolean {
                return oldItem.name == newItem.name
            }

            override fun areContentsTheSame(oldItem: MuteItem, newItem: MuteItem): Boolean {
                return oldItem.checked == newItem.checked
            }
        }) {

        // These lists hold the same instances that were submitted and that rows toggle, which is
        // how saveChanges sees the user's choices.
        val authors: MutableList<MutedAuthorItem> = mutableListOf()
        val sources: MutableList<MutedSourceItem> = mutableListOf()

        init {
            state.data?.mutedSourceDomains?.forEach {
                sources.add(MutedSourceItem(it))
            }
            state.data?.mutedAuthors?.forEach {
                authors.add(MutedAuthorItem(it))
            }
            // Sources come before authors. Null data or null lists give an empty list, and that
            // still reaches onCurrentListChanged, so the empty view appears.
            submitList(sources + authors)
        }

        override fun onCurrentListChanged(
            previousList: MutableList<MuteItem>,
            currentList: MutableList<MuteItem>
        ) {
            super.onCurrentListChanged(previousList, currentList)
            // Passes true for an empty list; onCreate's callback turns that into the empty view's
            // visibility.
            onListUpdated(currentList.isEmpty())
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MuteViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.mute_list_row, parent, false)
            return MuteViewHolder(view)
        }

        override fun onBindViewHolder(holder: MuteViewHolder, position: Int) {
            // Every branch sets visibility, icon and tint explicitly, because RecyclerView reuses
            // holders and values from an earlier row would otherwise carry over.
            when (val item = getItem(position)) {
                is MutedAuthorItem -> {
                    holder.avatarContainer.visibility = View.VISIBLE
                    // Authors whose service is "activity" get the fediverse icon tinted with the
                    // theme's textPrimary color. All other authors get the logo with the tint
                    // cleared.
                    if (item.service == "activity") {
                        holder.avatar.setImageResource(R.drawable.ic_service_fediverse)
                        ViewUtils.setImageTint(
                            holder.avatar,
                            ViewUtils.getThemeColor(
                                this@MuteActivity,
                                R.attr.textPrimary
                            )
                        )
                    } else {
                        holder.avatar.setImageResource(R.drawable.ic_logo)
                        ViewUtils.setImageTint(holder.avatar, null)
                    }
                    holder.nameView.text = item.name
                    holder.setMuted(item.checked)

                    // A click flips only the in-memory flag and the button state; nothing is
                    // stored until saveChanges. The listener is replaced on each bind, so it
                    // always acts on the current item.
                    holder.muteButton.setOnClickListener {
                        item.checked = !item.checked
                        holder.setMuted(item.checked)
                    }
                }
                is MutedSourceItem -> {
                    holder.avatarContainer.visibility = View.GONE
                    holder.nameView.text = item.name
                    holder.setMuted(item.checked)
                    holder.muteButton.setOnClickListener {
                        item.checked = !item.checked
                        holder.setMuted(item.checked)
                    }
                }
            }
        }

    }

    /**
     * Authors and sources are unmuted separately, and each call is made only when at least one
     * item of that kind was unchecked.
     */
    private fun saveChanges() {
        val authorsToUnmute = muteAdapter.authors.filter { !it.checked }
        val toUnmuteAuthors = authorsToUnmute.map { it.author }
        if (toUnmuteAuthors.isNotEmpty()) {
            flipboardManager.user.unmuteAuthors(toUnmuteAuthors)
        }
        val sourcesToUnmute = muteAdapter.sources.filter { !it.checked }.map { it.name }
        if (sourcesToUnmute.isNotEmpty()) {
            flipboardManager.user.unmuteSourceDomains(sourcesToUnmute)
        }
        setResult(RESULT_OK)
    }

    private inner class MuteViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val avatarContainer: View =
            root.findViewById(R.id.mute_list_item_avatar_container)
        val avatar: ImageView = root.findViewById(R.id.mute_list_item_avatar)
        val badge: AttributionBadgeView =
            root.findViewById(R.id.mute_list_item_avatar_badge)
        var nameView: TextView = root.findViewById(R.id.mute_list_item_name)
        var muteButton: Button = root.findViewById(R.id.mute_list_item_mute)

        /**
         * The attribution badge is unused on this screen, so it is hidden once per holder.
         */
        init {
            badge.setVisibility(View.GONE)
        }

        /**
         * A muted item (checked true) shows the unmute label with the button unselected. An item
         * marked for unmuting shows the hide_confirm_button label with the button selected.
         */
        fun setMuted(checked: Boolean) {
            muteButton.isSelected = !checked
            if (checked) {
                muteButton.setText(R.string.unmute)
            } else {
                muteButton.setText(R.string.hide_confirm_button)

            }
        }
    }

    private fun setupEmptyView(): View {
        findViewById<TextView>(R.id.mute_list_empty_title).setText(R.string.mute_list_empty_title)
        val messageView = findViewById<TextView>(R.id.mute_list_empty_message)
        val message = getString(R.string.mute_list_empty_message)
        val icon = ViewUtils.getDrawable(this, R.drawable.ic_more_vert)
        val colorPrimary = ViewUtils.getThemeColor(this, R.attr.textPrimary)
        messageView.setTextWithDrawable(
            message,
            ViewUtils.tintDrawable(icon, colorPrimary),
            '⋮'
        )
        findViewById<View>(R.id.mute_list_empty_info).setOnClickListener {
            showMuteTooltip(it)
        }

        return findViewById(R.id.mute_list_empty_root)
    }

    private fun showMuteTooltip(v: View) {
        val tooltip = TooltipPopup(
            this, v, TooltipPopup.Orientation.VERTICAL,
            textRes = R.string.mute_list_empty_tooltip,
            showArrow = false
        )
        tooltip.setDismissOnOutsideTouch(true)
        tooltip.show()
    }

    private fun setEmptyVisibility(emptyView: View, listEmpty: Boolean) {
        emptyView.visibility = if (listEmpty) View.VISIBLE else View.GONE
    }

    override fun getPageName(): String {
        return "mute"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the base onCreate has already started finishing, setup stops before the state or
        // layout are touched.
        if (isFinishing) return
        state = flipboardManager.user.getUserState().state
        setResult(RESULT_OK)
        setContentView(R.layout.activity_mute)
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).also { toolbar = it }.setTitle(getText(R.string.settings_muted_authors_title))

        val emptyView = setupEmptyView()
        // Hidden first; the adapter's initial list then reports the real emptiness through the
        // callback.
        emptyView.visibility = View.GONE
        muteAdapter = MuteAdapter { setEmptyVisibility(emptyView, it) }
        findViewById<RecyclerView>(R.id.mute_list).adapter = muteAdapter

    }

    override fun onPause() {
        super.onPause()
        // Saving happens only on a finishing pause. Simply backgrounding the screen leaves the
        // toggles pending in memory.
        if (isFinishing) {
            saveChanges()
        }
    }
}
