/*
 * Renders commentary text with mentions as a Compose element and routes taps either to the tapped
 * mention or to a general click handler. MentionText first turns the mention data into an
 * annotated string. It then shows that string in one of two ways: expandable more/less text when
 * expandable is set and maxLines is finite, or plain ClickableText otherwise. Both paths share one
 * click lambda. It asks onTextClick to resolve the tapped offset against the mentions before
 * falling back to onClick.
 */
package app.mentions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.platform.LocalDensity
import com.flipboard.ui.core.R
import model.CommentaryMention
import app.social.Mention
import ui.textview.ExpandableAnnotatedText
import typography.TextStyles

@Composable
fun MentionText(
    modifier: Modifier = Modifier,
    mentionsString: CommentaryMention,
    onMentionSelected: (Mention) -> Unit,
    textStyle: TextStyle = TextStyles.Default.style,
    color: Color = colorResource(R.color.text_primary),
    lineHeight: Dp? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = J0.u_2.a.b(),
    lineSpacingDelta: Long = K0.x_2.b.a(),
    expandable: Boolean = false,
    clickable: Boolean = false,
    onClick: ((Int) -> Unit)? = null,
    onMoreClick: (() -> Unit)? = null,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
) {
    // The same annotated string feeds both click resolution and rendering, so the character
    // offsets that either text element reports index into this exact string.
    val annotatedString = mentionsString.toSegments().applyStyles(textStyle, color, color)
    // A tap on a mention goes to onMentionSelected; any other tap goes to onClick.
    val clickAction: (Int) -> Unit =
        { t: Int ->
            if (!onTextClick(annotatedString, t, Qb.s_2.h1(mentionsString.mentions), onMentionSelected)) {
                // onClick is optional; when it is null, a tap outside any mention does nothing.
                onClick?.let {
                    it(t)
                }
            }
        }

    // This single lambda is handed to whichever branch renders, so the mention-first click rule
    // holds in both.
    val onPositionClickedFinal: (Int) -> Unit =
        { t: Int ->
            clickAction(t)
        }
    // Forwards layout results only if a callback was given; only the ClickableText branch receives
    // it.
    val onTextLayoutFinal: (TextLayoutResult) -> Unit =
        { textLayoutResult: TextLayoutResult ->
            onTextLayout?.let {
                it(textLayoutResult)
            }
        }
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            if (expandable && maxLines != Int.MAX_VALUE) {
                // Here a Dp lineHeight is converted to sp with the current density, or left
                // Unspecified. The overflow and onTextLayout parameters are not passed on, and
                // onMoreClick becomes this element's onClick.
                ExpandableAnnotatedText(
                    annotatedString,
                    modifier = Modifier,
                    style = textStyle.copy(color = color),
                    color = color,
                    lineHeight = lineHeight?.let { with(LocalDensity.current) { it.toSp() } } ?: TextUnit.Unspecified,
                    maxLines = maxLines,
                    showMoreText = stringResource(flipboard.core.R.string.more_button),
                    showLessText = stringResource(flipboard.core.R.string.less_button),
                    onTextClick = onPositionClickedFinal,
                    onClick = onMoreClick,
                )
            } else {
                // When lineHeight is null, the style's own line height is kept rather than
                // cleared.
                ClickableText(
                    annotatedString,
                    style = textStyle.copy(
                        color = color,
                        lineHeight = lineHeight?.let { with(LocalDensity.current) { it.toSp() } } ?: textStyle.lineHeight
                    ),
                    overflow = overflow,
                    maxLines = maxLines,
                    onTextLayout = onTextLayoutFinal,
                    onClick = onPositionClickedFinal
                )
            }
        }
    )
}
