/*
 * Turns each matching Commentary into a profile-type SearchResultItem for the mention list. It
 * carries the author's userid and display name, the reply string as description and, when present,
 * an author image URL sized to size by size.
 */
package comments

import android.content.Context
import flipboard.core.R
import flipboard.model.Commentary
import flipboard.model.SearchResultItem
import io.reactivex.rxjava3.functions.Function

class MentionMapper(private val context: Context, private val size: Int) : Function<Commentary, SearchResultItem> {
    override fun apply(commentary: Commentary): SearchResultItem {
        val searchResultItem = SearchResultItem()
        searchResultItem.userid = commentary.userid
        searchResultItem.title = commentary.authorDisplayName
        searchResultItem.feedType = SearchResultItem.FEED_TYPE_PROFILE
        searchResultItem.description = context.resources.getString(R.string.reply_button)
        val authorImageSized = commentary.authorImage
        if (authorImageSized != null) {
            // When authorImage is null, imageURL is left unset.
            searchResultItem.imageURL = authorImageSized.getBestFitUrl(size, size)
        }
        return searchResultItem
    }
}
