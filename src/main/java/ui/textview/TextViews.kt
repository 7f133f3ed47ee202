/*
 * Compose text helpers: a dp-to-sp conversion, a text that collapses to a few lines with an inline
 * show-more or show-less suffix, and HTML shown through a platform TextView. The expandable text
 * runs in passes. First the full text is laid out under the line cap. The layout callback then
 * notes the overflow and the last visible offset, and that state change recomposes into a trimmed
 * snippet plus suffix. Taps are mapped through the stored layout result to a character offset and
 * compared with lineLimit to choose between onTextClick and the toggle. All of this state lives in
 * remembered MutableState values reached through the private accessors.
 */
package ui.textview

import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.widget.TextView
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import kotlin.math.max
import kotlin.math.min

// ── Responsive text unit ─────────────────────────────────────────────────────

/**
 * Converts this integer, read as a [Dp] value, to a [TextUnit] using the
 * current screen density.
 */
@Composable
fun Int.responsiveTextUnit(): TextUnit = with(LocalDensity.current) {
    // Density.toSp divides by the font scale, so at fontScale 1.0 the value 16 gives 16.sp and at
    // 2.0 it gives 8.sp. The text then keeps the on-screen size of that many dp whatever the
    // user's font setting.
    androidx.compose.ui.unit.Dp(this@responsiveTextUnit.toFloat()).toSp()
}

// ── State accessors ──────────────────────────────────────────────────────────

private fun MutableState<Int>.getLineLimit(): Int = this.value

/**
 * Every write goes through MutableState, so any composable or layout that read the value is
 * scheduled to recompose.
 */
private fun MutableState<Int>.setLineLimit(value: Int) { this.value = value }

private fun MutableState<Boolean>.getHasStartedExpanded() = this.value

private fun MutableState<Boolean>.setHasStartedExpanded(value: Boolean) { this.value = value }

private fun MutableState<Boolean>.isExpanded() = this.value

private fun MutableState<Boolean>.setIsExpanded(value: Boolean) { this.value = value }

private fun MutableState<Boolean>.getIsClickable() = this.value

private fun MutableState<Boolean>.setIsClickable(value: Boolean) { this.value = value }

private fun MutableState<Int>.getLastCharIndex() = this.value

private fun MutableState<Int>.setLastCharIndex(value: Int) { this.value = value }

private fun MutableState<Int>.getMaxLines() = this.value

private fun MutableState<Int>.setMaxLines(value: Int) { this.value = value }

private fun MutableState<TextLayoutResult?>.getTextLayoutResult() = this.value

private fun MutableState<TextLayoutResult?>.setTextLayoutResult(value: TextLayoutResult) { this.value = value }

// ── Public API ───────────────────────────────────────────────────────────────

/**
 * Plain-text convenience wrapper for [ExpandableAnnotatedText].
 * Wraps [text] in an [AnnotatedString] and expands/collapses inline.
 */
@Composable
fun ExpandableText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = style.color,
    fontSize: TextUnit = style.fontSize,
    maxWidth: Dp? = null,
    maxLines: Int = 1,
    lineHeight: TextUnit = TextUnit.Unspecified,
    showMoreText: String,
    showMoreStyle: SpanStyle = SpanStyle(
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = AppFonts.fontFamily,
        baselineShift = BaselineShift(0.1f),
    ),
    showLessText: String,
    showLessStyle: SpanStyle = showMoreStyle,
    isExpanded: Boolean = false,
    onTextClick: ((Int) -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) = ExpandableAnnotatedText(
    annotatedString = AnnotatedString(text),
    modifier = modifier,
    style = style,
    color = color,
    fontSize = fontSize,
    maxWidth = maxWidth,
    maxLines = maxLines,
    lineHeight = lineHeight,
    showMoreText = showMoreText,
    showMoreStyle = showMoreStyle,
    showLessText = showLessText,
    showLessStyle = showLessStyle,
    isExpanded = isExpanded,
    onTextClick = onTextClick,
    onClick = onClick,
)

/**
 * Shows [annotatedString] limited to a number of lines, with an inline
 * show-more / show-less suffix once the text overflows.
 */
@Composable
fun ExpandableAnnotatedText(
    annotatedString: AnnotatedString,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = style.color,
    fontSize: TextUnit = style.fontSize,
    maxWidth: Dp? = null,
    maxLines: Int = 1,
    lineHeight: TextUnit = TextUnit.Unspecified,
    showMoreText: String,
    showMoreStyle: SpanStyle = SpanStyle(
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = AppFonts.fontFamily,
        baselineShift = BaselineShift(0.1f),
    ),
    showLessText: String,
    showLessStyle: SpanStyle = showMoreStyle,
    isExpanded: Boolean = false,
    onTextClick: ((Int) -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // The whole suffix length, five characters plus showMoreText, is what gets cut from the
    // snippet. For example, "more" makes nine characters.
    val showMoreStringWithTranslatedText = "  ..." + showMoreText
    val showLessStringWithTranslatedText = "  " + showLessText
    // Offset boundary between the body and the suffix, read by the tap handler. It is rewritten on
    // every build of finalAnnotatedText.
    val lineLimit = remember { mutableStateOf(0) }
    val hasStartedExpanded = remember { mutableStateOf(false) }
    val expandedState = remember { mutableStateOf(false) }
    val isClickable = remember { mutableStateOf(false) }
    val lastCharIndex = remember { mutableStateOf(0) }
    // Seeded once from maxLines. Only the maxWidth branch below rewrites it afterwards.
    val maxLinesState = remember { mutableStateOf(maxLines) }
    // Kept so the tap handler can map a pointer position to a character offset. It stays null
    // until the first layout.
    val textLayoutResultState = remember { mutableStateOf<TextLayoutResult?>(null) }

    // Convert maxWidth to a line limit, clamped to [1, maxLines]
    if (maxWidth != null && lineHeight.isSpecified) {
        // Example: lineHeight 20.sp at density 2 and fontScale 1 is 40px, and maxWidth 100.dp is
        // 200px, giving 5 lines. With maxLines 3 the cap becomes 3, and a width under one line
        // gives 0, which is clamped up to 1.
        val lineHeightPx = with(LocalDensity.current) { lineHeight.toPx() }
        val maxLinesByWidth = (with(LocalDensity.current) { maxWidth.toPx() } / lineHeightPx).toInt()
        maxLinesState.setMaxLines(max(min(maxLinesByWidth, maxLines), 1))
    }
    val expandableModifier: Modifier = modifier
        .fillMaxWidth()
        .animateContentSize()
        .pointerInput(onTextClick) {
            detectTapGestures { position ->
                val textLayoutResult = textLayoutResultState.getTextLayoutResult()
                // Taps that arrive before any layout has completed are ignored.
                if (textLayoutResult != null) {
                    // The offset indexes finalAnnotatedText. The snippet is a prefix of
                    // annotatedString, so offsets below lineLimit are also valid indices into the
                    // caller's text.
                    val offset = textLayoutResult.getOffsetForPosition(position)
                    // Offsets below lineLimit belong to the text, and anything at or past it
                    // counts as the suffix. lineLimit holds the snippet length while collapsed and
                    // the full text length otherwise.
                    if (offset < lineLimit.getLineLimit()) {
                        onTextClick?.invoke(offset)
                    } else {
                        // A supplied onClick replaces the internal toggle, so expandedState is not
                        // flipped when onClick is set.
                        if (onClick != null) {
                            onClick.invoke()
                        } else {
                            expandedState.setIsExpanded(!expandedState.isExpanded())
                        }
                    }
                }
            }
        }

    // Rebuilt on every composition from the current isClickable, expandedState and lastCharIndex
    // values.
    val finalAnnotatedText = buildAnnotatedString {
        // isClickable becomes true only after a collapsed layout overflowed. Until then the plain
        // text is shown and Text cuts it at the line cap.
        if (isClickable.getIsClickable()) {
            // Example: with lastCharIndex 80 and a nine-character suffix, coreText holds 80
            // characters and dropping 9 leaves 71. Trailing spaces and dots are then trimmed, so a
            // snippet ending "word. " ends "word" and lineLimit becomes that shorter length.
            if (!expandedState.isExpanded()) {
                // Snippet: up to the last char index loaded
                val coreText = annotatedString
                    .subSequence(
                        startIndex = 0,
                        endIndex = min(lastCharIndex.getLastCharIndex(), annotatedString.length),
                    )
                    .toString()

                // Reserve space for the show-more suffix
                val adjustedText = coreText
                    .dropLast(showMoreStringWithTranslatedText.length)
                    .dropLastWhile { it.isWhitespace() || it == '.' }

                // Taps at or beyond this offset land on the suffix
                lineLimit.setLineLimit(adjustedText.length)

                // Append truncated text
                append(annotatedString.subSequence(0, adjustedText.length))

                // Append the show-more suffix in its SpanStyle
                withStyle(showMoreStyle) {
                    // The suffix starts exactly at lineLimit, so any tap landing on it takes the
                    // else branch of the tap handler.
                    append(showMoreStringWithTranslatedText)
                }
            } else {
                // Expanded state
                lineLimit.setLineLimit(annotatedString.length)
                // While expanded, lineLimit is the full text length, so only the show-less suffix
                // toggles.
                append(annotatedString)
                withStyle(showLessStyle) {
                    append(showLessStringWithTranslatedText)
                }
            }
        } else {
            // With no overflow there is no suffix, and lineLimit covers the whole text.
            lineLimit.setLineLimit(annotatedString.length)
            append(annotatedString)
        }
    }

    // Expanding lifts the line cap, and animateContentSize on the modifier animates the height
    // change.
    val finalMaxLines = if (expandedState.isExpanded()) Int.MAX_VALUE else maxLinesState.getMaxLines()
    // onTextLayout fires after each layout, and its state writes drive the next pass.
    Text(
        text = finalAnnotatedText,
        modifier = expandableModifier,
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        maxLines = finalMaxLines,
        onTextLayout = { tlr ->
            textLayoutResultState.setTextLayoutResult(tlr)
            if (!expandedState.isExpanded()) {
                // This check also runs for the collapsed snippet. If snippet plus suffix still
                // overflows, lastCharIndex moves to the snippet's own last visible offset, and the
                // next build trims further.
                val didOverflow = tlr.hasVisualOverflow
                if (didOverflow) {
                    // Remember this character index for later
                    isClickable.setIsClickable(true)
                    // getLineEnd of the last laid-out line gives the offset just past its final
                    // character. Under the line cap, lineCount is the capped count, so this marks
                    // the end of the visible text.
                    lastCharIndex.setLastCharIndex(tlr.getLineEnd(tlr.lineCount - 1))

                    // Auto-expand if requested
                    if (isExpanded && !hasStartedExpanded.getHasStartedExpanded()) {
                        // hasStartedExpanded makes the auto-expand happen once per remembered
                        // instance. Without it, a user's collapse would be undone by the next
                        // overflowing layout.
                        hasStartedExpanded.setHasStartedExpanded(true)
                        expandedState.setIsExpanded(true)
                    }
                }
            }
        },
        style = style,
    )
}

/**
 * Renders [htmlString] as a native Android [TextView] with Html support.
 *
 * @param gravity Text gravity/alignment (e.g. [android.view.Gravity.START],
 *                [android.view.Gravity.CENTER_HORIZONTAL]).
 */
@Composable
fun HtmlText(
    htmlString: String,
    gravity: Int = Gravity.START or Gravity.TOP,
    color: Color = Color.Unspecified,
    fontSize: Int? = null,
) {
    // An unspecified colour draws in the surrounding content colour (a transparent 0 otherwise).
    val textColor = color.takeOrElse { LocalContentColor.current }
    // The factory builds the TextView once. update runs on later recompositions and reapplies the
    // text, gravity, colour and size from the current arguments.
    AndroidView(
        factory = { context ->
            TextView(context).apply {
                // Convert the HTML string to Spanned and render it
                text = HtmlCompat.fromHtml(htmlString, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)
                // The qualified name targets the TextView property. The bare name resolves to the
                // function parameter, because a parameter shadows members of the apply receiver.
                this.gravity = gravity
                // Convert Compose color to Android int
                setTextColor(textColor.toArgb())
                // The size is in sp, like a TextView's textSize.
                if (fontSize != null) textSize = fontSize.toFloat()
                // Enable links in the HTML to be clickable
                movementMethod = LinkMovementMethod.getInstance()
            }
        },
        update = { textView ->
            textView.text = HtmlCompat.fromHtml(htmlString, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)
            textView.gravity = gravity
            textView.setTextColor(textColor.toArgb())
            if (fontSize != null) textView.textSize = fontSize.toFloat()
        },
    )
}
