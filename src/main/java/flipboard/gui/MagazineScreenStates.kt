package flipboard.gui

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ads.reporting.sendContributorInvitation
import ads.reporting.shareMagazine
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.io.FlipNetwork
import flipboard.model.Author
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import gallenex.ui.GalleNexScreen
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import magazine.MagazineService
import store.SharedStateStore
import java.io.IOException

/**
 * The state of the magazine info sheet (MagazineInfoFragment): the magazine's title, description,
 * cover, owner and contributors, what the user can do with it (edit it as its owner, follow or
 * unfollow it otherwise; invite others, or leave it as a contributor), and the leave and
 * remove-contributor confirmations. Contributors come from the server through [magazineService];
 * [sharedStateStore] keeps the contributors of the magazines opened this run, so a sheet opened
 * again shows them at once.
 */
class MagazineScreenStates(
    private val sharedStateStore: SharedStateStore,
    private val magazineService: MagazineService,
    private val openSectionLink: (Context, ValidSectionLink, String) -> Unit,
) : ViewModel() {

    /** What the top action of the sheet does for this user. */
    enum class ActionState { Owner, Follow, Unfollow, None }

    /** What the contributors' header offers this user. */
    enum class InviteState { Leave, InviteOthers, Verify, None }

    /** Opens a section a link points to. */
    fun interface SectionLinkHandler {
        fun open(context: Context, link: ValidSectionLink, navFrom: String)
    }

    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title

    /** The magazine's cover image URL, when it has one. */
    private val _feedUrl = MutableStateFlow<String?>(null)
    val feedUrl: StateFlow<String?> = _feedUrl

    private val _description = MutableStateFlow("")
    val description: StateFlow<String> = _description

    private val _contributors = MutableStateFlow<List<Commentary>>(emptyList())
    val contributors: StateFlow<List<Commentary>> = _contributors

    private val _actionState = MutableStateFlow(ActionState.None)
    val actionState: StateFlow<ActionState> = _actionState

    private val _inviteState = MutableStateFlow(InviteState.None)
    val inviteState: StateFlow<InviteState> = _inviteState

    /** The magazine's owner. */
    private val _author = MutableStateFlow<Author?>(null)
    val author: StateFlow<Author?> = _author

    private val _isFollowing = MutableStateFlow(false)
    val isFollowing: StateFlow<Boolean> = _isFollowing

    /** The user's own entry among the contributors, when they are one. */
    private val _commentary = MutableStateFlow<Commentary?>(null)
    val commentary: StateFlow<Commentary?> = _commentary

    val notificationsChecked: MutableState<Boolean> = mutableStateOf(false)

    var showLeaveDialog by mutableStateOf(false)
        private set

    var showRemoveDialog by mutableStateOf(false)
        private set

    /** The contributor the owner picked to remove. */
    val selectedContributor: MutableState<Commentary?> = mutableStateOf(null)

    private var magazineId: String? = null

    fun setLeaveDialogVisible(visible: Boolean) {
        showLeaveDialog = visible
    }

    fun setRemoveDialogVisible(visible: Boolean) {
        showRemoveDialog = visible
    }

    /** Shows [section]: the user's magazine of that id when they have it, else what the section says. */
    fun loadSection(section: Section) {
        val user = FlipboardManager.instance.currentUser
        val magazine = user.findMagazineByRemoteId(section.remoteId)
        magazineId = section.remoteId
        _title.value = magazine?.title ?: section.title.orEmpty()
        _description.value = magazine?.description.orEmpty()
        _feedUrl.value = magazine?.image?.largestAvailableUrl ?: magazine?.imageURL ?: section.imageURL
        _author.value = magazine?.author
        val isOwner = magazine != null && magazine.author.userid == user.uid
        val isContributor = !isOwner && user.contributorMagazines.any { it.remoteid == magazine?.remoteid }
        _isFollowing.value = FlipNetwork.isFavorite(section)
        _actionState.value = when {
            isOwner -> ActionState.Owner
            _isFollowing.value -> ActionState.Unfollow
            else -> ActionState.Follow
        }
        _inviteState.value = when {
            isOwner || (isContributor && magazine?.magazineContributorsCanInviteOthers == true) -> InviteState.InviteOthers
            isContributor -> InviteState.Leave
            else -> InviteState.None
        }
        @Suppress("UNCHECKED_CAST")
        (sharedStateStore[contributorsKey(section.remoteId)] as? List<Commentary>)?.let { showContributors(it) }
        refreshContributors()
    }

    /** Fetches the contributors from the server again (after an invite, a removal, a leave). */
    fun refreshContributors() {
        val id = magazineId ?: return
        viewModelScope.launch {
            try {
                val contributors = magazineService.contributors(id).map { it.toContributor() }
                sharedStateStore[contributorsKey(id)] = contributors
                showContributors(contributors)
            } catch (e: IOException) {
                // The sheet keeps the contributors it shows.
            }
        }
    }

    private fun showContributors(contributors: List<Commentary>) {
        val uid = FlipboardManager.instance.currentUser.uid
        _contributors.value = contributors
        _commentary.value = contributors.firstOrNull { it.userId == uid }
    }

    /** The user leaves the shared magazine: it is off their magazines, and the sheet says so. */
    fun leaveSection(section: Section) {
        val uid = FlipboardManager.instance.currentUser.uid ?: return
        showLeaveDialog = false
        viewModelScope.launch {
            try {
                magazineService.removeContributor(section.remoteId, uid)
                FlipboardManager.instance.currentUser.removeMagazine(section.remoteId)
                _inviteState.value = InviteState.None
                refreshContributors()
            } catch (e: IOException) {
                // Still a contributor: nothing changes.
            }
        }
    }

    /** The owner removes [contributor] from the magazine. */
    fun removeContributor(section: Section, contributor: Commentary?) {
        showRemoveDialog = false
        selectedContributor.value = null
        val contributorId = contributor?.userId ?: return
        viewModelScope.launch {
            try {
                magazineService.removeContributor(section.remoteId, contributorId)
                refreshContributors()
            } catch (e: IOException) {
                // The contributor stays listed.
            }
        }
    }

    fun follow(section: Section) = changeFollow(FlipNetwork.addFavorite(section, NAV_FROM), true)

    fun unfollow(section: Section) = changeFollow(FlipNetwork.removeFavorite(section, NAV_FROM), false)

    private fun changeFollow(change: io.reactivex.rxjava3.core.Observable<*>, following: Boolean) {
        change.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                _isFollowing.value = following
                _actionState.value = if (following) ActionState.Unfollow else ActionState.Follow
            }, {})
    }

    fun openMagazineEditor(activity: FlipboardActivity, section: Section) {
        val magazine = FlipboardManager.instance.currentUser.findMagazineByRemoteId(section.remoteId) ?: return
        activity.startActivity(
            GalleNexScreen.buildEditIntent(activity, section, magazine, UsageEvent.MethodEventData.magazine_view, NAV_FROM)
        )
    }

    /** Sends the invitation link; the launcher's result tells the sheet to list the contributors again. */
    fun openInviteContributors(activity: FlipboardActivity, section: Section, launcher: ActivityResultLauncher<Intent>) {
        // The user's magazine names itself (the section handed to the sheet may carry only its id).
        FlipboardManager.instance.currentUser.findMagazineByRemoteId(section.remoteId)?.shareMagazine(activity, null, NAV_FROM)
            ?: sendContributorInvitation(activity, section, null, NAV_FROM)
    }

    fun sectionLinkHandler(): SectionLinkHandler =
        SectionLinkHandler { context, link, navFrom -> openSectionLink(context, link, navFrom) }

    private fun FeedSectionLink.toContributor(): Commentary = Commentary(
        id = userID ?: remoteid,
        type = "contributor",
        service = service,
        // The sheet names contributors by their commentary's text.
        text = title ?: username,
        authorDisplayName = title,
        authorUsername = username,
        userId = userID,
    )

    private companion object {
        const val NAV_FROM = "magazine_view"

        fun contributorsKey(magazineId: String) = "magazine_contributors:$magazineId"
    }
}
