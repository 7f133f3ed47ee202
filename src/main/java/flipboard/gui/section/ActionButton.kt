package flipboard.gui.section

import androidx.annotation.DrawableRes
import flipboard.core.R

/**
 * How one of the item actions is shown: the interaction it sends, its icon (and the icon while
 * selected, e.g. a filled heart for a liked item) and when its count shows.
 */
class ActionButton(
    val interaction: InteractionType,
    @DrawableRes val icon: Int,
    @DrawableRes val selectedIcon: Int = icon,
    val isVisible: Boolean = true,
    val countVisibility: CountVisibility = CountVisibility.INVISIBLE_IF_ZERO
) {
    enum class CountVisibility {
        /** The count always shows, 0 included. */
        VISIBLE,

        /** A count of 0 is not shown. */
        INVISIBLE_IF_ZERO,

        /** The action shows no count. */
        GONE
    }
}

/** Like, as a heart. */
fun getLike(): ActionButton = ActionButton(InteractionType.LIKE, R.drawable.ic_action_like, R.drawable.ic_action_like_selected)

/** Like on ActivityPub services, as a star (a favourite). */
fun getStar(): ActionButton = ActionButton(InteractionType.LIKE, R.drawable.ic_action_star, R.drawable.ic_action_star_selected)

fun getComment(): ActionButton = ActionButton(InteractionType.COMMENT, R.drawable.ic_action_comment)

/** Flip into a magazine. */
fun getFlip(): ActionButton = ActionButton(InteractionType.FLIP, R.drawable.ic_action_flip)

fun getShare(): ActionButton = ActionButton(InteractionType.SHARE, R.drawable.ic_action_share, countVisibility = ActionButton.CountVisibility.GONE)

/** Boost (reblog) on ActivityPub services. */
fun getMastodonBoost(): ActionButton = ActionButton(InteractionType.MASTODON_BOOST, R.drawable.ic_action_boost, countVisibility = ActionButton.CountVisibility.GONE)

/** Repost on the item's own network. */
fun getExternalRepost(): ActionButton = ActionButton(InteractionType.EXTERNAL_REPOST, R.drawable.ic_action_repost, countVisibility = ActionButton.CountVisibility.GONE)
