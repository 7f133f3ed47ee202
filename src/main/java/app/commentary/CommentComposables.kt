package app.commentary

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import flipboard.core.R

/** Fixed composable pieces the comment screen's renderers hand to Compose. */
object CommentComposables {
    /** The reply button's face: the reply arrow in white on the button colour, read out as "Comment". */
    val replyButtonContent: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_reply_action),
            contentDescription = stringResource(R.string.comment),
            tint = Color.White,
        )
    }
}
