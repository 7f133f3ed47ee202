/*
 * Fills an empty-state layout of title, subtitle, progress bar and action button from the network
 * state, the loading flag and the kind of section shown. It also wires the button to one of three
 * navigation handlers. The section must be assigned before setLoading runs online with loading
 * false, and before any button is clicked, since those paths read it. The view also implements
 * StatusItemViewContract as a fixed, non-selectable view with no item.
 */
package flipboard.gui

import ads.ActivityNavigator
import ads.getActivity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.core.R
import flipboard.gui.section.removeFromPromptList
import flipboard.gui.section.item.StatusItemViewContract
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import ads.reporting.openSectionMagazineView
import ads.reporting.submitMagazineViewEvent

class NoContentView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), StatusItemViewContract {
    lateinit var section: Section

    /**
     * Opens the magazine view first, then records the view event and drops the section's remote id
     * from the prompt list.
     */
    private fun onViewMagazineClick(view: View) {
        openSectionMagazineView(getActivity(), section)
        section.submitMagazineViewEvent()
        removeFromPromptList(section.remoteId)
    }

    fun setLoading(loading: Boolean) {
        val title = findViewById<TextView>(R.id.no_content_text)
        val subtitle = findViewById<TextView>(R.id.no_content_subtitle)
        val progressBar = findViewById<View>(R.id.no_content_busy)
        val actionButton = findViewById<FLButton>(R.id.no_content_button)
        val flipboardManager = FlipboardManager.instance

        // Connectivity is checked before the loading flag, so an offline device shows the network
        // message even while loading. In this branch the subtitle and button keep whatever
        // visibility earlier calls left.
        if (!flipboardManager.networkService.isConnected()) {
            // No network connection
            title.setText(R.string.network_not_available)
            progressBar.visibility = View.GONE
        } else if (loading) {
            // Still loading, show progress indicator
            title.setText(R.string.loading)
            subtitle.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        } else {
            // Branches are tried in order and the first match wins. For example, a private-profile
            // section whose items are all muted still shows the private-profile message.
            when {
                section.isOfType("privateProfile") -> {
                    title.setText(R.string.profile_view_user_has_private_profile)
                    actionButton.visibility = View.GONE
                }

                section.isOfType("sharedWithYou") -> {
                    title.setText(R.string.no_shared_articles_title)
                    actionButton.visibility = View.GONE
                }

                section.isOfType("flipsByFriends") -> {
                    title.setText(R.string.flip_feed_empty_placeholder)
                    subtitle.visibility = View.GONE
                    actionButton.visibility = View.VISIBLE
                    actionButton.setText(R.string.find_people_to_follow_button)
                    actionButton.setOnClickListener { onFindPeopleClick(it) }
                }

                section.hasOnlyMutedItems() -> {
                    title.setText(R.string.hidden_items_alert_title)
                    // The smaller title size is set here and in the owned-magazine branch, and no
                    // other branch restores it, so it carries over to later calls on the same
                    // view.
                    title.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(R.dimen.no_content_title_text_size_small)
                    )
                    subtitle.visibility = View.VISIBLE
                    subtitle.setText(R.string.hidden_items_message)
                    actionButton.visibility = View.VISIBLE
                    actionButton.setText(R.string.manage_muted_sources_button)
                    actionButton.setOnClickListener { onManageMutedClick(it) }
                }

                // A magazine owned by the current user
                section.isMagazine() && flipboardManager.currentUser.allMagazines.any { it.remoteid == section.remoteId } -> {
                    title.setText(R.string.magazine_empty_state_title)
                    title.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(R.dimen.no_content_title_text_size_small)
                    )
                    subtitle.visibility = View.VISIBLE
                    subtitle.setText(R.string.magazine_empty_state_description)
                    actionButton.visibility = View.VISIBLE
                    actionButton.setText(R.string.view)
                    actionButton.setOnClickListener { onViewMagazineClick(it) }
                }

                // getEmptyMessage is called again on the next line to supply the text, so this
                // branch depends on it returning the same non-null value both times.
                section.getEmptyMessage() != null -> {
                    title.setText(section.getEmptyMessage())
                    actionButton.visibility = View.GONE
                    subtitle.visibility = View.GONE
                }

                else -> {
                    title.setText(R.string.toc_no_items_error_msg)
                    actionButton.visibility = View.GONE
                    subtitle.visibility = View.GONE
                }
            }

            progressBar.visibility = View.GONE
        }
    }

    /**
     * The view's context must be a FlipboardActivity, or the cast throws ClassCastException. The
     * callback ignores the result values and refreshes the section whatever the mute screen
     * returned.
     */
    private fun onManageMutedClick(view: View) {
        // Reload the section once the mute screen returns
        (context as FlipboardActivity).launchForResult(Intent(context, MuteActivity::class.java), 0x1102, { _, _, _ ->
            flipboard.service.updateSection(section, false, false)
        }, null)
    }

    private fun onFindPeopleClick(view: View) {
        // A missing user id is passed as an empty string rather than skipping navigation.
        ActivityNavigator.openFindPeople(
            context,
            FlipboardManager.instance.currentUser.uid ?: "",
            "flip_feed"
        )
    }

    /**
     * Under the status item contract this view carries no feed item, declines top offsets by
     * returning false, and cannot be selected.
     */
    override fun getItem(): Nothing? = null

    override fun getView(): View = this@NoContentView

    override fun setTopOffset(offset: Int): Boolean = false

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        // Nothing to bind
    }

    override fun isSelectable(): Boolean = false
}
