/*
 * Keeps only "comment"-type entries whose author name matches the search term case-insensitively
 * through RxUtils.matchesIgnoreCase.
 */
package comments

import util.RxUtils
import flipboard.model.Commentary
import io.reactivex.rxjava3.functions.Predicate

class MentionFilter(private val searchTerm: String) : Predicate<Commentary> {
    override fun test(commentary: Commentary): Boolean {
        return "comment" == commentary.type &&
                RxUtils.matchesIgnoreCase(commentary.authorDisplayName, searchTerm, true)
    }
}
