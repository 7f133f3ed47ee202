/*
 * Renders one mention as a clickable row, with a 32 dp avatar beside a column that holds the bold
 * display name above the username prefixed with @. The whole row is one click target, so tapping
 * the avatar or either line of text passes the same mention to the callback. The text color
 * defaults to the primary text color resource, which is read during composition.
 */
package app.mentions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R
import avatar.UserAvatar
import app.social.Mention

/**
 * Displays a [Mention]'s avatar, display name and username.
 * Clicking it passes the mention to [onMentionSelected].
 */
@Composable
fun MentionContent(
    modifier: Modifier,
    mention: Mention,
    onMentionSelected: (Mention) -> Unit,
    textColor: Color = colorResource(R.color.text_primary)
) {
    // Clickable is chained after the caller's modifier, so it covers the area inside whatever size
    // or padding the caller sets.
    Box(modifier = modifier.clickable { onMentionSelected(mention) }) {
        Row(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Avatar
            UserAvatar(
                size = 32.dp,
                name = mention.displayName,
                imageUrl = mention.avatarUrl(),
                modifier = Modifier.align(Alignment.CenterVertically).padding(12.dp)
            )

            // weight(1f) gives the text column the width left over beside the avatar.
            Column(
                modifier = Modifier.weight(1f).align(Alignment.CenterVertically)
            ) {
                // Display name
                Text(
                    text = mention.displayName,
                    modifier = Modifier,
                    color = textColor,
                    fontWeight = FontWeight.Bold
                )

                // Username
                Text(
                    text = "@${mention.username}",
                    modifier = Modifier,
                    color = textColor,
                    fontWeight = FontWeight.Normal
                )
            }
        }
    }
}
