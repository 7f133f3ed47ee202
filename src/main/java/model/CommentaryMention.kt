package model

import app.social.Mention
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.MentionLink

/**
 * The text of a comment or caption being written or shown, with the users mentioned in it: each
 * mention stands in the text as its [Mention.text] at a start index. While the user types "@" and
 * a name, that fragment is the partial mention whose [query] the suggestions are searched for.
 * Edits keep the mentions in place: text typed before a mention moves it, and deleting into a
 * mention removes the whole mention.
 */
class CommentaryMention(text: String = "") {

    var text: String = text
        private set

    /** Mentions by start index, in text order. */
    private val entries = mutableListOf<Pair<Int, Mention>>()

    /** The mentioned users, in text order. */
    val mentions: List<Mention>
        get() = entries.map { it.second }

    /** True while an "@" fragment is being typed at the cursor. */
    var isPartialMention: Boolean = false
        private set
    var partialMentionStartIndex: Int = -1
        private set
    /** The fragment typed so far, "@" included. */
    var partialMentionFragment: String = ""
        private set

    /** Each mention with the index its text starts at. */
    fun mentionsByIndex(): List<Pair<Int, Mention?>> = entries.toList()

    fun isEmpty(): Boolean = text.isEmpty()

    /** True when there is a name after the "@" to search for. */
    fun hasQuery(): Boolean = isPartialMention && partialMentionFragment.length > 1

    /** The partial mention without its "@". */
    fun query(): String = partialMentionFragment.removePrefix("@")

    /** The mentions as the links a posted comment carries: user id, start index and length. */
    fun mentionLinks(): List<MentionLink> =
        entries.map { (start, mention) -> MentionLink(mention.authorId, intArrayOf(start, mention.text().length)) }

    /**
     * Called with the field's new value before it is applied. When the edit deletes into a mention,
     * the whole mention is removed from the text instead and its start index (where the cursor
     * goes) is returned; otherwise -1, and the edit is to be applied with [insertText].
     */
    fun indexOfAt(newValue: String, newStart: Int, newEnd: Int): Int {
        val (prefix, oldEnd, _) = diff(text, newValue)
        if (oldEnd <= prefix) return -1
        val hit = entries.firstOrNull { (start, mention) ->
            start < oldEnd && prefix < start + mention.text().length
        } ?: return -1
        removeEntry(hit, dropFollowingSpace = false)
        clearPartial()
        return hit.first
    }

    /**
     * Applies the field's new text; the cursor is at [endIndex]. Mentions after the edit move with
     * it, a mention the edit cut into becomes plain text. With [isFlipboard], an "@" fragment
     * before the cursor becomes the partial mention.
     */
    fun insertText(text: String, startIndex: Int, endIndex: Int, isFlipboard: Boolean) {
        val old = this.text
        val (prefix, oldEnd, newEnd) = diff(old, text)
        val delta = newEnd - oldEnd
        if (oldEnd != prefix || newEnd != prefix) {
            val kept = entries.mapNotNull { (start, mention) ->
                val end = start + mention.text().length
                when {
                    end <= prefix -> start to mention
                    start >= oldEnd -> (start + delta) to mention
                    else -> null
                }
            }
            entries.clear()
            entries += kept
        }
        this.text = text
        findPartial(if (startIndex == endIndex) endIndex else -1, isFlipboard)
    }

    /**
     * Puts [mention] in the text: at the start (a reply's addressee), else in place of the partial
     * mention, else at the end; a space follows it. Returns where the cursor goes, after the space.
     */
    fun insertMention(mention: Mention, addToStart: Boolean): Int {
        val inserted = mention.text() + " "
        val (from, to) = when {
            addToStart -> 0 to 0
            isPartialMention -> partialMentionStartIndex to partialMentionStartIndex + partialMentionFragment.length
            else -> text.length to text.length
        }
        val delta = inserted.length - (to - from)
        val kept = entries.map { (start, m) -> if (start >= to) (start + delta) to m else start to m }
        entries.clear()
        entries += kept
        entries += from to mention
        entries.sortBy { it.first }
        text = text.substring(0, from) + inserted + text.substring(to)
        clearPartial()
        return from + inserted.length
    }

    /** Takes [mention] out of the text, with the space after it. */
    fun removeMention(mention: Mention) {
        val entry = entries.firstOrNull { it.second == mention } ?: return
        removeEntry(entry, dropFollowingSpace = true)
        clearPartial()
    }

    private fun removeEntry(entry: Pair<Int, Mention>, dropFollowingSpace: Boolean) {
        val (start, mention) = entry
        var end = start + mention.text().length
        if (dropFollowingSpace && end < text.length && text[end] == ' ') end++
        entries.remove(entry)
        val removed = end - start
        val kept = entries.map { (s, m) -> if (s >= end) (s - removed) to m else s to m }
        entries.clear()
        entries += kept
        text = text.substring(0, start) + text.substring(end)
    }

    private fun findPartial(cursor: Int, isFlipboard: Boolean) {
        clearPartial()
        if (!isFlipboard || cursor <= 0 || cursor > text.length) return
        var i = cursor - 1
        while (i >= 0 && text[i] != '@' && !text[i].isWhitespace()) i--
        if (i < 0 || text[i] != '@') return
        if (i > 0 && !text[i - 1].isWhitespace()) return
        if (entries.any { (start, m) -> i >= start && i < start + m.text().length }) return
        isPartialMention = true
        partialMentionStartIndex = i
        partialMentionFragment = text.substring(i, cursor)
    }

    private fun clearPartial() {
        isPartialMention = false
        partialMentionStartIndex = -1
        partialMentionFragment = ""
    }

    override fun toString(): String = "CommentaryMention(text=$text, mentions=$entries)"

    companion object {
        /**
         * The edit that turns [old] into [new]: the common prefix length, and the end of the changed
         * part in each (both strings agree after those ends).
         */
        private fun diff(old: String, new: String): Triple<Int, Int, Int> {
            var prefix = 0
            val max = minOf(old.length, new.length)
            while (prefix < max && old[prefix] == new[prefix]) prefix++
            var suffix = 0
            while (suffix < max - prefix && old[old.length - 1 - suffix] == new[new.length - 1 - suffix]) suffix++
            return Triple(prefix, old.length - suffix, new.length - suffix)
        }

        /**
         * A text as shown, with the users its section links mention: each link to a user with a
         * text range marks the words there as that user's mention.
         */
        fun parse(text: String?, sectionLinks: List<ValidSectionLink?>?): CommentaryMention {
            val result = CommentaryMention(text ?: "")
            val value = result.text
            sectionLinks.orEmpty().filterNotNull().forEach { link ->
                val userId = link.userId ?: return@forEach
                val range = link.textRange ?: return@forEach
                if (range.size < 2) return@forEach
                val start = range[0]
                val end = start + range[1]
                if (start < 0 || end > value.length || range[1] <= 0) return@forEach
                val words = value.substring(start, end)
                val mention = Mention(
                    displayName = words.removePrefix("@"),
                    authorId = userId,
                    username = link.username ?: "",
                    avatarSmall = link.image?.smallURL,
                    avatarMedium = link.image?.mediumURL,
                )
                // A name written without "@" keeps its words: the mention reads as they do.
                if (mention.text() == words) result.entries += start to mention
            }
            result.entries.sortBy { it.first }
            return result
        }

        /** A comment's text with the users it mentions. */
        fun fromCommentary(commentary: Commentary): CommentaryMention =
            parse(commentary.text, commentary.sectionLinks)
    }
}
