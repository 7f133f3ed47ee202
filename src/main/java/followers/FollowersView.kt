/*
 * Builds a followers screen for one user: a header with follower counts, a paged follower list,
 * and an empty or error panel. Paging is driven by the adapter. The first appendItems call puts
 * only the loading row in the list, binding it calls onLoadMore, and loadFollowers runs unless a
 * request is already in flight. Each response appends rows, stores the next pageKey and keeps the
 * loading row only while that key is non-null. After each response updateEmptyState switches
 * between the list and the panel. Counts come once from a commentary lookup and are posted to
 * rootView.
 */
package followers

import ads.toCompactCountString
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.ViewUtils.pluralOrNull
import ui.ViewUtils.setTextOrGone
import flipboard.core.R
import flipboard.gui.bindString
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.UserListResult
import flipboard.service.FlipboardManager
import flipboard.util.SocialHelper
import rx.EmptyConsumer
import rxutil.subscribeOnIo
import rxutil.observeOnMain

/**
 * Callers attach the view returned by getRootView; userId selects whose followers are loaded and
 * shown.
 */
class FollowersView(private val context: Context, private val userId: String) {
    /**
     * Inflated without a parent, so the caller must attach it.
     */
    private val rootView = LayoutInflater.from(context).inflate(R.layout.followers_list, null)
    private val emptyStateContainer = rootView.findViewById<View>(R.id.followers_list_empty_state_container)
    private val emptyStateIcon = rootView.findViewById<ImageView>(R.id.followers_list_empty_state_icon)
    private val emptyStateTitle = rootView.findViewById<TextView>(R.id.followers_list_empty_state_title)
    private val emptyStateDescription = rootView.findViewById<TextView>(R.id.followers_list_empty_state_description)
    private val emptyStateButton = rootView.findViewById<TextView>(R.id.followers_list_empty_state_button)
    private val listContainer = rootView.findViewById<View>(R.id.followers_list_container)
    private val profileCountView = rootView.findViewById<TextView>(R.id.followers_list_count_flipboard_profile)
    private val magazineCountView = rootView.findViewById<TextView>(R.id.followers_list_count_flipboard_magazines)
    private val fediverseCountView = rootView.findViewById<TextView>(R.id.followers_list_count_fediverse)
    private val recyclerView = rootView.findViewById<RecyclerView>(R.id.followers_list_recyclerview)
    private val emailSubject by context.bindString(R.string.follow_invite_email_subject)
    private val emailBody by context.bindString(R.string.follow_invite_email_body_html)
    private val adapter = FollowersAdapter()
    /**
     * Null for the first request, then taken from each non-empty result; once it is null after a
     * result, no loading row is re-added and paging stops.
     */
    private var pageKey: String? = null
    /**
     * Set before each request and cleared in both onNext and onError, so rebinds of the loading
     * row during a request are ignored.
     */
    private var isLoading = false
    /**
     * Fixed at construction; it only decides which empty-state text and controls appear.
     */
    private val isOwnList = userId == FlipboardManager.instance.currentUser.uid

    init {
        emptyStateButton.setOnClickListener {
            // Sends an invite as a text intent built from the subject and body strings.
            SocialHelper.sendTextIntent(context, emailSubject, emailBody, null)
        }
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // Opens the tapped section and passes "followers_list" as the navigation source.
        adapter.onSectionClick = {
            SectionLinkNavigator.create(it).open(context, "followers_list")
        }
        adapter.onLoadMore = {
            if (!isLoading) {
                loadFollowers()
            }
        }
        // For userId "123" this gives "flipboard-_posts_:m:123-0".
        val profileCommentaryIds = listOf("flipboard-_posts_:m:$userId-0")
        FlipboardManager.instance.fetchCommentary(profileCommentaryIds) { commentaryResult ->
            if (commentaryResult.items.isNotEmpty()) {
                val commentaryId = commentaryResult.items[0].id
                // Counts are only shown when the result belongs to this profile's commentary id
                if (profileCommentaryIds[0] == commentaryId) {
                    val authorFediverseFollowerCount = commentaryResult.items[0].authorFediverseFollowerCount
                    val authorFlipboardFollowerCount = commentaryResult.items[0].authorFollowerCount
                    val nonMagazineSubscribersCount =
                        commentaryResult.items[0].subscribersCount - commentaryResult.items[0].authorFollowerCount - (authorFediverseFollowerCount ?: 0)
                    // A remainder of zero or less, such as 100 - 70 - 30 = 0, is passed on as null
                    // rather than as a count.
                    val magazinesFollowerCount = if (nonMagazineSubscribersCount <= 0) null else nonMagazineSubscribersCount

                    // View updates are posted so that they run on the view's UI thread.
                    rootView.post {
                        updateCounts(authorFlipboardFollowerCount, magazinesFollowerCount, authorFediverseFollowerCount)
                    }
                } else {
                    rootView.post {
                        hideCounts()
                    }
                }
            }
        }
        // Starts the list with just the loading row; its first bind triggers the initial
        // loadFollowers.
        adapter.appendItems(emptyList(), true)
    }

    fun getRootView(): View {
        return rootView
    }

    private fun loadFollowers(): Unit {
        isLoading = true
        val followersObservable = FlipboardManager.instance.userService.getApiService().getFollowers(userId, pageKey)

        followersObservable
            .subscribeOnIo()
            .observeOnMain()
            .b(object : EmptyConsumer<UserListResult>() {
                override fun onNext(result: UserListResult) {
                    isLoading = false
                    val items = result.items
                    // Null or empty items add nothing and leave pageKey unchanged, so the loading
                    // row stays in place.
                    if (items != null && items.isNotEmpty()) {
                        pageKey = result.pageKey
                        // A non-null next key keeps the loading row so another page can be
                        // requested; a null key ends paging.
                        if (pageKey != null) {
                            adapter.appendItems(items, true)
                        } else {
                            adapter.appendItems(items, false)
                        }
                    }
                    // Runs after every successful response, including an empty one, which shows
                    // the empty panel when no rows exist.
                    updateEmptyState(false)
                }

                override fun onError(e: Throwable) {
                    // The loading row is left in place, so a later bind of it can request the same
                    // page again.
                    isLoading = false
                    updateEmptyState(true)
                }
            })
    }

    private fun updateCounts(profileCount: Int, magazineCount: Int?, fediverseCount: Int?) {
        val resources = context.resources
        // The plural form follows the raw count, while the displayed number is the compact string.
        profileCountView.setTextOrGone(
            resources.getQuantityString(R.plurals.follower_count_flipboard_profile, profileCount, profileCount.toCompactCountString()),
        )
        magazineCountView.setTextOrGone(resources.pluralOrNull(R.plurals.follower_count_flipboard_magazine, magazineCount) { it.toCompactCountString() })
        fediverseCountView.setTextOrGone(resources.pluralOrNull(R.plurals.follower_count_fediverse, fediverseCount) { it.toCompactCountString() })
    }

    private fun hideCounts() {
        profileCountView.visibility = View.GONE
        magazineCountView.visibility = View.GONE
        fediverseCountView.visibility = View.GONE
    }

    private fun updateEmptyState(errorEncountered: Boolean) {
        // The panel appears only when no user rows are loaded; once rows exist, the list stays
        // visible even after an error.
        if (adapter.isEmptyOrLoading()) {
            if (errorEncountered) {
                emptyStateIcon.setImageResource(R.drawable.ic_error_outline_black)
                emptyStateTitle.setText(
                    if (FlipboardManager.instance.networkService.isConnected()) R.string.find_friends_request_error_text else R.string.find_friends_no_internet_text
                )
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            } else {
                // Only the user's own list offers the description and the invite button; other
                // users' lists show the title alone.
                if (isOwnList == true) {
                    emptyStateIcon.setImageResource(R.drawable.ic_people_black)
                    emptyStateTitle.setText(R.string.zero_state_followers_title)
                    emptyStateDescription.visibility = View.VISIBLE
                    emptyStateButton.visibility = View.VISIBLE
                } else {
                    emptyStateIcon.setImageResource(R.drawable.ic_people_black)
                    emptyStateTitle.setText(R.string.follow_someone_else_empty_followers_list)
                    emptyStateDescription.visibility = View.GONE
                    emptyStateButton.visibility = View.GONE
                }
            }
            emptyStateContainer.visibility = View.VISIBLE
            listContainer.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            listContainer.visibility = View.VISIBLE
        }
    }
}
