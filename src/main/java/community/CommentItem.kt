package community

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLinkNavigator
import flipboard.service.FlipboardManager
import flipboard.service.Section
import followers.FollowersAdapter
import rxutil.observeOnMain
import rxutil.subscribeOnIo

/**
 * The list of a community group's members (the "view all members" sheet): one row a member
 * (avatar, name, description), a page at a time from the server as the list is scrolled to its
 * end; a tap opens the member's profile.
 */
class CommentItem(private val activity: FlipboardActivity, private val section: Section) {
    private val adapter = FollowersAdapter()
    private var pageKey: String? = null

    /** The list, ready to show; its first page loads once its loading row is shown. */
    fun build(): View {
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        list.adapter = adapter
        adapter.onSectionClick = { SectionLinkNavigator.create(it).open(activity, "view_all_members") }
        adapter.onLoadMore = { loadMembers() }
        adapter.appendItems(emptyList(), true)
        return list
    }

    /** The page after [pageKey] (the first one when null); the loading row stays while more pages follow. */
    private fun loadMembers() {
        FlipboardManager.instance.userService.getApiService()
            .getCommunityMembersPage(section.remoteId, PAGE_SIZE, pageKey)
            .subscribeOnIo()
            .observeOnMain()
            .subscribe({ response ->
                pageKey = response.pageKey
                adapter.appendItems(response.items ?: emptyList(), pageKey != null && !response.items.isNullOrEmpty())
            }, {
                // The loading row goes: the members shown so far stay.
                adapter.appendItems(emptyList(), false)
            })
    }

    companion object {
        private const val PAGE_SIZE = 30
    }
}
