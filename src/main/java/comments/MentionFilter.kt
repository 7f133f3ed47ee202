package comments

import util.RxUtils
import flipboard.model.Commentary
import sb.h_2

class MentionFilter(private val searchTerm: String) : h_2<Commentary> {
    override fun test(commentary: Commentary): Boolean {
        // Only entries whose type is "comment" are offered, matched on author display name
        // ignoring case.
        return "comment" == commentary.type &&
                RxUtils.matchesIgnoreCase(commentary.authorDisplayName, searchTerm, true)
    }
}
