/*
 * Shows the users the server lists as blocked and lets each be unblocked or blocked again.
 * onCreate sets up the toolbar and list, then calls loadBlockedUsers. Its result fills
 * BlockedUsersAdapter through setUsers. A tap on a row's button calls setBlocked, and its callback
 * updates that row's flag and button. The list request is held in loadDisposable and disposed in
 * onDestroy.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import ui.ViewUtils

/**
 * "Blocked People" in the settings: the users the user blocked, as the server lists them, each
 * with a button that unblocks them (and blocks them again, until the screen is left).
 */
class ManageBlockedUsersActivity : FlipboardActivity() {

    private val adapter = BlockedUsersAdapter()
    private lateinit var emptyView: View
    /**
     * Only the list request is kept here, so it is the only request onDestroy disposes.
     */
    private var loadDisposable: Disposable? = null

    override fun getPageName(): String = "blocked_users"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.manage_blocked_users)
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)
        this.toolbar = toolbar
        toolbar.setTitle(R.string.blocked_people)
        emptyView = findViewById(R.id.blocked_users_empty)
        val list = findViewById<RecyclerView>(R.id.blocked_users_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        loadBlockedUsers()
    }

    override fun onDestroy() {
        // Disposing first stops a late reply from touching emptyView or the adapter of a destroyed
        // screen.
        loadDisposable?.dispose()
        super.onDestroy()
    }

    private fun loadBlockedUsers() {
        loadDisposable = FlipboardManager.instance.flapClient.service.getBlockedUsers("flipboard")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val users = response.items.orEmpty().filter { it.userID != null }
                // Only users with a userID become rows, because setBlocked needs that id. For
                // example, three items with one null userID give two rows, and a null items list
                // gives none and shows the empty view.
                adapter.setUsers(users)
                emptyView.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
            }, {
                // On failure the adapter keeps its rows, which are none on this first load, and
                // the empty view is shown.
                ViewUtils.showToast(this, R.string.blocked_users_load_failed)
                emptyView.visibility = View.VISIBLE
            })
    }

    /** Unblocks [user] on the server, or blocks them again; [onDone] gets whether it worked. */
    private fun setBlocked(user: FeedSectionLink, blocked: Boolean, onDone: (Boolean) -> Unit) {
        val api = FlipboardManager.instance.flapClient.service
        // The non-null assertion rests on loadBlockedUsers having dropped users without a userID.
        val ids = listOf(user.userID!!)
        // A user with no service is sent as "flipboard", the same service the list was fetched
        // for.
        val service = user.service ?: "flipboard"
        (if (blocked) api.blockUsers(ids, service) else api.unblockUsers(ids, service))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onDone(true) }, { onDone(false) })
    }

    /**
     * blocked starts true because every row comes from the blocked list. After that it follows the
     * changes made on this screen.
     */
    private class Row(val user: FeedSectionLink, var blocked: Boolean = true)

    private inner class BlockedUsersAdapter : RecyclerView.Adapter<RowHolder>() {
        private val rows = ArrayList<Row>()

        fun setUsers(users: List<FeedSectionLink>) {
            rows.clear()
            users.mapTo(rows) { Row(it) }
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
            RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.mute_list_row, parent, false))

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val row = rows[position]
            holder.nameView.text = row.user.title ?: row.user.username ?: row.user.userID
            holder.avatar.setImageResource(R.drawable.avatar_default)
            holder.showBlocked(row.blocked)
            holder.button.setOnClickListener {
                // The button stays disabled until the server answers, so a second tap cannot send
                // the opposite request first.
                holder.button.isEnabled = false
                // For example, a row with blocked true gives block false, so unblockUsers is sent.
                // On success the row becomes false and the button offers "Block".
                val block = !row.blocked
                setBlocked(row.user, block) { ok ->
                    holder.button.isEnabled = true
                    // On failure the row and button keep their old state, and the re-enabled
                    // button lets the user try again.
                    if (ok) {
                        row.blocked = block
                        holder.showBlocked(block)
                    }
                }
            }
        }
    }

    private class RowHolder(root: View) : RecyclerView.ViewHolder(root) {
        val avatar: ImageView = root.findViewById(R.id.mute_list_item_avatar)
        val nameView: TextView = root.findViewById(R.id.mute_list_item_name)
        val button: Button = root.findViewById(R.id.mute_list_item_mute)

        init {
            // The badge view in the row layout is hidden on every row of this list.
            root.findViewById<View>(R.id.mute_list_item_avatar_badge).visibility = View.GONE
        }

        /** A blocked user's button offers "Unblock"; once unblocked it offers "Block" again. */
        fun showBlocked(blocked: Boolean) {
            // isSelected is true only for an unblocked user, which gives the layout's button a
            // distinct state.
            button.isSelected = !blocked
            button.setText(if (blocked) R.string.unblock_button else R.string.block_button)
        }
    }
}
