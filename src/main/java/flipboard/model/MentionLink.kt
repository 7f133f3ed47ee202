package flipboard.model

import kotlinx.serialization.Serializable

/**
 * A mention of a user in a comment: the user's id and where the name stands in the text (start
 * index and length). Sent as a form field in the form "userid:start:length".
 */
@Serializable
class MentionLink(val userid: String?, val location: IntArray) {
    override fun toString(): String = "$userid:${location[0]}:${location[1]}"
}
