package flipboard.gui.section

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The item actions bar (CoreActionsBar): like (a star on ActivityPub services), comment, flip and
 * the share slot (share, boost or repost by [InteractionStates.mode]), each with its count. A tap
 * on an icon sends its interaction, a tap on a count sends it with countTapped; flagged carries the
 * state's [ActionState.isActive]. Hidden states are left out, disabled ones are dimmed and inert.
 * [centerAllActions] groups the actions in the middle instead of spreading them across the bar.
 */
@Composable
fun renderCoreActions(
    states: InteractionStates,
    centerAllActions: Boolean,
    backgroundAlwaysDark: Boolean,
    onCoreActionClick: ((InteractionType, Boolean, Boolean) -> Unit)?
) {
    val dark = backgroundAlwaysDark || isSystemInDarkTheme()
    val background = if (backgroundAlwaysDark) Color(0xFF121212) else MaterialTheme.colors.background
    val contentColor = if (dark) Color.White else Color(0xFF212121)
    val like = if (states.mode == ServiceKind.MASTODON) getStar() else getLike()
    val (share, shareState) = when (states.mode) {
        ServiceKind.FLIPBOARD -> getShare() to states.shareState
        ServiceKind.MASTODON -> getMastodonBoost() to states.mastodonBoostState
        ServiceKind.EXTERNAL -> getExternalRepost() to states.externalRepostState
    }
    val actions = listOf(
        like to states.likeState,
        getComment() to states.commentState,
        getFlip() to states.flipState,
        share to shareState
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(background)
            .padding(horizontal = 8.dp),
        horizontalArrangement = if (centerAllActions) Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally) else Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically
    ) {
        for ((button, state) in actions) {
            if (state.isVisible && button.isVisible) {
                CoreActionButton(button, state, contentColor) { countTapped ->
                    onCoreActionClick?.invoke(button.interaction, countTapped, state.isActive)
                }
            }
        }
    }
}

@Composable
private fun CoreActionButton(button: ActionButton, state: ActionState, contentColor: Color, onClick: (countTapped: Boolean) -> Unit) {
    val color = if (state.isEnabled) contentColor else contentColor.copy(alpha = 0.5f)
    val showSelectedIcon = state.isSelected && state.isEnabled && button.selectedIcon != button.icon
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            painter = painterResource(if (showSelectedIcon) button.selectedIcon else button.icon),
            contentDescription = button.interaction.name.lowercase(),
            // A selected icon keeps its own colour (the red heart, the yellow star).
            tint = if (showSelectedIcon) Color.Unspecified else color,
            modifier = Modifier
                .size(40.dp)
                .clickable(enabled = state.isEnabled) { onClick(false) }
                .padding(8.dp)
        )
        val showCount = when (button.countVisibility) {
            ActionButton.CountVisibility.VISIBLE -> true
            ActionButton.CountVisibility.INVISIBLE_IF_ZERO -> state.count != 0
            ActionButton.CountVisibility.GONE -> false
        }
        if (showCount) {
            Text(
                text = state.count.toString(),
                color = color,
                fontSize = 13.sp,
                modifier = Modifier
                    .clickable(enabled = state.isEnabled) { onClick(true) }
                    .padding(horizontal = 4.dp, vertical = 8.dp)
            )
        }
    }
}
