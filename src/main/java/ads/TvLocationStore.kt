/*
 * Keeps an in-memory list of local-section links, fetched once from the "local" thanks lists,
 * together with a selected index and a location saved in shared preferences. Every index refers to
 * a position in that cached list, and -1 means none. findLocalLocationIndex and saveLocalLocation
 * do nothing useful until loadSectionLinks has filled the cache.
 */
package ads

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.MyListResult
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import pb.l_2
import rxutil.applySchedulers

object TvLocationStore {

    /**
     * This stays null until a load finishes, then is reused for as long as the object lives.
     */
    private var sectionLinks: List<ValidSectionLink>? = null
    private var selectedIndex = -1

    /**
     * When the links are already cached, they are wrapped with l_2.d0 and no request is made.
     */
    fun loadSectionLinks(): l_2<List<ValidSectionLink>> {
        return sectionLinks?.let {
            l_2.d0(it)
        } ?:
        FlipboardManager.instance.userService.getApiService().getThanksLists("local")
            .applySchedulers()
            .e0 { result: MyListResult ->
                val links = mutableListOf<ValidSectionLink>()
                result.items.forEachIndexed { index, feedSection ->
                    val link = ValidSectionLink(
                            remoteId = feedSection.remoteid,
                            title = feedSection.title,
                            service = feedSection.service
                    )

                    // The item whose proximityRank is 1 becomes the selection; if several have it,
                    // the last one wins. If none has it, the previous selectedIndex is kept.
                    feedSection.proximityRank?.let {
                        if (it == 1) {
                            setSelectedIndex(index)
                        }
                    }

                    links.add(link)
                }

                sectionLinks = links

                links
            }
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }

    fun findLocalLocationIndex(): Int {
        val local = AppPreferences.sharedPreferences().getString("flipboard_tv_local_location", null)
        return if (local != null) {
            // indexOfFirst gives -1 when no remoteId matches, and a null cache also gives -1.
            sectionLinks?.indexOfFirst { it.remoteId == local } ?: -1
        } else {
            -1
        }
    }

    fun setSelectedIndex(c: Int) {
        selectedIndex = c
    }

    fun saveLocalLocation(position: Int) {
        // position must be within the cached list, or get throws. When nothing is cached, nothing
        // is saved.
        sectionLinks?.get(position)?.let {
            AppPreferences.sharedPreferences().edit().putString("flipboard_tv_local_location", it.remoteId).apply()
        }
    }
}
