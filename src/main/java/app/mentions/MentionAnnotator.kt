package app.mentions

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import model.CommentaryMention
import app.social.Mention

/**
 * Converts a [CommentaryMention] to a list of segments labeled by type.
 * Delegates to [buildSegments] when there are mentions.
 */
fun CommentaryMention.toSegments(): List<AnnotatedString.Range<String>> {
    val text = this.text
    // Mentions keyed by start index in text; if two share an index, toMap keeps the last.
    val mapByIndex = mentionsByIndex().toMap()
    // No mentions and no partial mention: the whole text is one "text" segment, even when empty.
    if (mapByIndex.isEmpty() && !isPartialMention) {
        val fullText = listOf(AnnotatedString.Range(text, 0, text.length, "text"))
        return fullText
    }
    if (mapByIndex.isNotEmpty()) {
        return buildSegments(mapByIndex, this)
    }
    // Edge case: no mentions but has partial mention
    val segments = mutableListOf<AnnotatedString.Range<String>>()
    // Only a partial mention, e.g. text "hi @jo there" with fragment "@jo" at 3 gives "hi " [0,3),
    // "@jo" [3,6).
    val (partialSegments, newIndex) = partialMentionSegments(this, 0)
    segments.addAll(partialSegments)
    // Trailing text after the fragment, e.g. " there" [6,12); skipped when the fragment ends the
    // text.
    if (newIndex < text.length) {
        segments.add(AnnotatedString.Range(text.substring(newIndex), newIndex, text.length, "text"))
    }
    return segments
}
/**
 * Returns segments for text containing a partial mention.
 */
private fun partialMentionSegments(
    mentionsString: CommentaryMention,
    currentIndex: Int
): Pair<List<AnnotatedString.Range<String>>, Int> {
    val segments = mutableListOf<AnnotatedString.Range<String>>()
    val partialStart = mentionsString.partialMentionStartIndex
    // End comes from the fragment's length, not from text; start 3 with "@jo" gives end 6.
    val partialEnd = mentionsString.partialMentionStartIndex + mentionsString.partialMentionFragment.length
    // Text before the fragment is emitted only when non-empty.
    if (partialStart > currentIndex) {
        segments.add(AnnotatedString.Range(mentionsString.text.substring(currentIndex, partialStart), currentIndex, partialStart, "text"))
    }
    // The item is the fragment string itself, not the substring of text at that range.
    segments.add(AnnotatedString.Range(mentionsString.partialMentionFragment, partialStart, partialEnd, "partial_mention"))
    // The returned index is where the caller resumes, just past the fragment.
    return segments.toList() to partialEnd
}
/**
 * Builds a list of all segments (text, mention, partial mention) in order.
 */
private fun buildSegments(
    mentionsByIndex: Map<Int, Mention?>,
    mentionsString: CommentaryMention
): List<AnnotatedString.Range<String>> {
    val text = mentionsString.text
    val segments = mutableListOf<AnnotatedString.Range<String>>()
    var currentIndex = 0
    // Mentions are walked in start order so segments come out left to right.
    val sortedKeys = mentionsByIndex.keys.sorted()
    var foundPartialMention = false
    for (startIndex in sortedKeys) {
        val mention = mentionsByIndex[startIndex]
        // Partial mention segments (inserted once, before the first mention that follows them)
        if (mentionsString.isPartialMention && !foundPartialMention && startIndex > mentionsString.partialMentionStartIndex) {
            // Fires at the first mention starting after the partial start; the flag keeps
            // insertion to once.
            foundPartialMention = true
            val (partialSegments, newIndex) = partialMentionSegments(mentionsString, currentIndex)
            segments.addAll(partialSegments)
            // Text before the next mention now starts after the fragment.
            currentIndex = newIndex
        }
        // Regular text before mention
        if (startIndex > currentIndex) {
            val before = text.substring(currentIndex, startIndex)
            segments.add(AnnotatedString.Range(before, currentIndex, startIndex, "text"))
        }
        // Mention
        val mentionEnd = startIndex + (mention?.text()?.length ?: 0)
        // A null mention gives a zero-length "mention" segment at startIndex with an empty item.
        currentIndex = mentionEnd
        val mentionText = mention?.text() ?: ""
        segments.add(AnnotatedString.Range(mentionText, startIndex, currentIndex, "mention"))
    }
    // Partial mention after the last mention
    if (mentionsString.isPartialMention && !foundPartialMention && mentionsString.partialMentionStartIndex >= currentIndex) {
        // Reached when no mention starts after the partial start and it begins at or after the
        // last mention's end.
        val (partialSegments, newIndex) = partialMentionSegments(mentionsString, currentIndex)
        segments.addAll(partialSegments)
        currentIndex = newIndex
    }
    // Add any remaining text
    if (currentIndex < text.length) {
        val remainingText = text.substring(currentIndex)
        segments.add(AnnotatedString.Range(remainingText, currentIndex, text.length, "text"))
    }
    return segments.toList()
}

/**
 * Applies colors to the segments using the provided theme colors.
 * The receiver is a list of segments from [toSegments].
 * @param textStyle TextStyle for base text.
 * @param textColor Color for regular text.
 * @param mentionColor Color for mention segments.
 * @param partialMentionColor Color for partial mention segments.
 * @return [AnnotatedString] with all segments styled.
 */
fun List<AnnotatedString.Range<String>>.applyStyles(
    textStyle: TextStyle, textColor: Color, mentionColor: Color, partialMentionColor: Color? = null): AnnotatedString {
    // toSpanStyle keeps only character-level attributes of textStyle, dropping paragraph settings.
    val regularStyle = textStyle.copy(color = textColor).toSpanStyle()
    // Mentions are SemiBold and never underlined, whatever textStyle sets.
    val mentionStyle = textStyle.copy(
        color = mentionColor,
        fontWeight = FontWeight.SemiBold,
        textDecoration = TextDecoration.None
    ).toSpanStyle()
    // Partial mentions look like regular text unless partialMentionColor is given.
    val partialMentionStyle = regularStyle.copy(
        color = partialMentionColor ?: regularStyle.color,
    )
    return buildAnnotatedString {
        // Segment start and end are not used; offsets in the result follow from appending items in
        // list order.
        this@applyStyles.forEach { segment ->
            when (segment.tag) {
                "partial_mention" -> {
                    // The annotation lets onTextClick read the tag and text at a tapped offset;
                    // pop closes it after this item.
                    pushStringAnnotation(segment.tag, segment.item)
                    withStyle(partialMentionStyle) {
                        append(segment.item)
                    }
                    pop()
                }
                "mention" -> {
                    pushStringAnnotation(segment.tag, segment.item)
                    withStyle(mentionStyle) {
                        append(segment.item)
                    }
                    pop()
                }
                else -> withStyle(regularStyle) {
                    // Any other tag, including "text", gets no annotation, so taps there return
                    // false.
                    append(segment.item)
                }
            }
        }
    }
}
/**
 * Handles text clicks and invokes onMentionSelected with the corresponding Mention (if any).
 * @param annotatedString The AnnotatedString to check for annotations.
 * @param selectionIndex The character index of the user's tap.
 * @param mentions List of mentions used for labeling.
 * @param onMentionSelected Callback when a mention is selected.
 * @return True if a mention was selected, false otherwise.
 */
fun onTextClick(
    annotatedString: AnnotatedString,
    selectionIndex: Int,
    mentions: List<Mention>,
    onMentionSelected: (Mention) -> Unit
): Boolean {
    // Check if the first annotation at the tapped position is a mention
    val annotation = annotatedString.getStringAnnotations(selectionIndex, selectionIndex)
        .firstOrNull()

    // Only the first annotation at the index counts; a tap on a partial_mention returns false.
    return if (annotation != null && annotation.tag == "mention") {
        // Find the mention that was tapped
        val mention = mentions.find { it.text() == annotation.item }
        // Matched by text, so mentions with equal text resolve to the first in mentions; no match
        // returns false.
        if (mention != null) {
            onMentionSelected(mention)
            true
        } else {
            false
        }
    } else {
        false
    }
}
