/*
 * Draws an overlay on a section cover with an optional logo and an action button, and decides for
 * each section whether the button shows and what tapping it does. bindSection must run first: it
 * sets the click listener and computes showActionButton and isPersonalized, and setActive later
 * reads isPersonalized to decide whether to show the personalize tip. A tap goes to
 * onOverlayClicked, which picks one menu by section kind in a fixed order: magazine editing, board
 * actions, personalization, or a hide option for dynamic feeds.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import ads.getActivity
import ads.UserCommsManager
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.gui.FLChameleonImageView
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.io.FlipNetwork
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rx.EmptyConsumer
import listeners.AdSessionListener
import ads.reporting.BoardEditor
import ads.reporting.showEditMagazineMenu

/**
 * Overlay on a section cover with a logo and an action button for the section.
 */
class SectionCoverOverlay(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), AdSessionListener {
    private val logoView: ImageView
    private val actionButton: FLChameleonImageView
    private var showActionButton = false
    private var isPersonalized = false
    /**
     * The checks run in order, so a magazine that is also personalizable gets the magazine menu. A
     * section matching none of the four cases does nothing. A magazine that findMagazine does not
     * return also does nothing.
     */
    private fun onOverlayClicked(section: Section, overflowMenuContext: View, buttonView: View?) {
        if (section.isMagazine()) {
            val magazine: Magazine? = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
            if (magazine != null) {
                showEditMagazineMenu(getActivity(overflowMenuContext), section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
            }
        } else if (section.isBoardSection()) {
            BoardEditor.showSectionActions(getActivity(overflowMenuContext), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.isForYou() || section.isTopic || section.isPersonalizable()) {
            BoardCustomizePresenter.show(getActivity(overflowMenuContext), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.meta.dynamicFeed) {
            // buttonView is asserted non-null here. The listener set in bindSection passes the
            // clicked view, so taps through it supply one.
            val overflowMenu = OverflowMenu(overflowMenuContext.context, buttonView!!)
            overflowMenu.addItemWithId(R.string.hide_permanently) {
                FlipNetwork.hideSection(section).b(EmptyConsumer())
            }
            overflowMenu.show()
        }
    }

    fun bindSection(section: Section, showLogo: Boolean) {
        actionButton.setOnClickListener(View.OnClickListener { view -> onOverlayClicked(section, this@SectionCoverOverlay, view) })

        showActionButton = section.isUserOwned() || section.meta.dynamicFeed || section.isFollowed
        // The double negation reduces to personalizable and not a board section. A board section
        // that is personalizable but is neither For You nor a topic therefore gets the caret icon.
        // This matches onOverlayClicked, which sends board sections to the board menu before it
        // checks personalization.
        isPersonalized = section.isForYou() || section.isTopic || !(!section.isPersonalizable() || section.isBoardSection())
        if (isPersonalized) {
            actionButton.setImageResource(R.drawable.ic_personalize)
            actionButton.setBackgroundResource(R.drawable.semi_transparent_square_overlay)
        } else {
            actionButton.setImageResource(R.drawable.ic_caret)
        }
        logoView.visibility = if (showLogo && section.isForYou()) View.VISIBLE else View.GONE
        actionButton.visibility = if (showActionButton) View.VISIBLE else View.GONE
    }

    override fun setActive(active: Boolean): Boolean {
        if (active && isPersonalized) {
            UserCommsManager.showPersonalizeTip(getActivity(this), actionButton)
        }
        return active
    }

    init {
        inflate(context, R.layout.section_cover_overlay, this)
        logoView = findViewById(R.id.page_overlay_logo)
        logoView.setVisibility(View.GONE)
        actionButton = findViewById(R.id.page_overlay_action_button)
        actionButton.setVisibility(View.GONE)
    }
}
