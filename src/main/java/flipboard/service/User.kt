package flipboard.service

import flipboard.model.Magazine
import flipboard.model.UserState
import flipboard.util.EventBus

/**
 * The person using the app: their id and their accounts on the services. A uid of "0" is the
 * user who has not signed in.
 */
class User(val uid: String?) {

    /** The user's accounts, by service. */
    @JvmField
    val accounts: MutableMap<String, Account> = LinkedHashMap()

    /** Whether the user may like items of the "activity" service. */
    var canLikeActivityItems: Boolean = false

    /** Set when the server allows the user to read but not to like, comment or add. */
    var readOnly: Boolean = false

    fun isReadOnly(): Boolean = readOnly

    /** True until the user signs in with an account of the app's own service, "flipboard". */
    val isAnonymous: Boolean
        get() = findAccount("flipboard") == null

    fun findAccount(service: String?): Account? = service?.let { accounts[it] }

    /** What happens to the user, for the screens and syncs that follow it. */
    enum class Message { EDITION_CHANGED, USER_STATE_CHANGED, MAGAZINES_CHANGED, SECTIONS_CHANGED }

    val eventBus = EventBus<Message>()

    /**
     * The content guide edition changed: the content that depends on it (cover stories, the
     * content guide) is to be fetched again by those listening to [eventBus].
     */
    fun onEditionChanged() {
        eventBus.post(Message.EDITION_CHANGED)
    }
    /** The sections the user follows, in the order of their table of contents. */
    val sections: MutableList<Section> = ArrayList()

    /** The followed section with this remote id, or null when the user does not follow it. */
    fun findSection(remoteId: String?): Section? = sections.firstOrNull { it.matchesRemoteId(remoteId) }

    /**
     * Follows [section]: adds it to the user's sections at [position] (at the end when negative or
     * past the end) unless a section with its remote id is there already. [notify] tells the
     * user's listeners ([Message.SECTIONS_CHANGED]); a batch passes true only with its last section.
     * [navFrom] is where the follow came from. Returns whether the section was added.
     */
    @JvmOverloads
    fun addSection(
        section: Section,
        position: Int = -1,
        subscribe: Boolean = true,
        notify: Boolean = true,
        navFrom: String? = null,
        referringSectionId: String? = null,
        referringItemId: String? = null,
    ): Boolean {
        val added = synchronized(sections) {
            if (findSection(section.remoteId) != null) {
                false
            } else {
                if (position in 0..sections.size) sections.add(position, section) else sections.add(section)
                true
            }
        }
        if (notify) {
            eventBus.post(Message.SECTIONS_CHANGED)
        }
        return added
    }

    /** True right after the user made their account (a sign-up), until the app starts again. */
    var newAccount: Boolean = false

    fun isNewAccount(): Boolean = newAccount

    /** The user's cover stories (their personal front page): the followed one, else a new one. */
    fun getCoverStoriesSection(): Section =
        findSection(COVER_STORIES_REMOTE_ID) ?: Section(COVER_STORIES_REMOTE_ID, "coverstories", null)

    /** A read-only user can't follow sections, so follow buttons are not offered. */
    fun isFollowingDisabled(): Boolean = readOnly

    /** The user's own state kept on the server (muted authors and sources). */
    private var userState: UserState = UserState()

    fun getUserState(): UserState = userState

    fun setUserState(state: UserState) {
        userState = state
        loaded = true
    }

    @Volatile
    private var loaded = false

    /** True once the user's state has come (from the server or storage): until then little is known about the user. */
    fun isLoaded(): Boolean = loaded

    /** Shows the items of [authors] again; USER_STATE_CHANGED tells the sync to store the state. */
    fun unmuteAuthors(authors: List<UserState.MutedAuthor>) {
        val muted = userState.state.data?.mutedAuthors ?: return
        if (muted.removeAll(authors.toSet())) {
            eventBus.post(Message.USER_STATE_CHANGED)
        }
    }

    /** Shows the items from the source [domains] again; USER_STATE_CHANGED tells the sync to store the state. */
    fun unmuteSourceDomains(domains: List<String>) {
        val muted = userState.state.data?.mutedSourceDomains ?: return
        if (muted.removeAll(domains.toSet())) {
            eventBus.post(Message.USER_STATE_CHANGED)
        }
    }

    /** The magazines the user owns, as the server last listed them plus those made since. */
    val magazines: List<Magazine> get() = synchronized(ownedMagazineList) { ownedMagazineList.toList() }

    /** The magazines of others the user contributes to. */
    val contributorMagazines: List<Magazine> get() = synchronized(ownedMagazineList) { contributorMagazineList.toList() }

    /** Every magazine the user can flip into: their own, then those they contribute to. */
    val allMagazines: List<Magazine> get() = magazines + contributorMagazines

    private val ownedMagazineList = ArrayList<Magazine>()
    private val contributorMagazineList = ArrayList<Magazine>()

    /** The user's magazine (own or contributed to) with this remote id or target; null when none. */
    fun findMagazine(id: String?): Magazine? =
        id?.let { findMagazineByRemoteId(it) ?: findMagazineByTarget(it) }

    fun findMagazineByRemoteId(remoteId: String?): Magazine? =
        remoteId?.let { allMagazines.firstOrNull { magazine -> Section.remoteIdsMatch(it, magazine.remoteid) } }

    fun findMagazineByTarget(target: String?): Magazine? =
        target?.let { allMagazines.firstOrNull { magazine -> magazine.magazineTarget == it } }

    /** The server's list of the user's own and contributed magazines replaces the one kept here. */
    fun updateMagazines(owned: List<Magazine>?, contributed: List<Magazine>? = null) {
        synchronized(ownedMagazineList) {
            owned?.let { ownedMagazineList.clear(); ownedMagazineList.addAll(it) }
            contributed?.let { contributorMagazineList.clear(); contributorMagazineList.addAll(it) }
        }
        eventBus.post(Message.MAGAZINES_CHANGED)
    }

    /** A magazine the user just made goes first in their list. */
    fun addMagazine(magazine: Magazine) {
        synchronized(ownedMagazineList) {
            ownedMagazineList.removeAll { it.remoteid == magazine.remoteid }
            ownedMagazineList.add(0, magazine)
        }
        eventBus.post(Message.MAGAZINES_CHANGED)
    }

    /** Stores an edited magazine in place of the one with its remote id. */
    fun saveMagazine(magazine: Magazine) {
        synchronized(ownedMagazineList) {
            for (list in listOf(ownedMagazineList, contributorMagazineList)) {
                val index = list.indexOfFirst { it.remoteid == magazine.remoteid }
                if (index >= 0) list[index] = magazine
            }
        }
        eventBus.post(Message.MAGAZINES_CHANGED)
    }

    /** Drops the magazine with this target or remote id (deleted, or left by a contributor). */
    fun removeMagazine(id: String) {
        val removed = synchronized(ownedMagazineList) {
            listOf(ownedMagazineList, contributorMagazineList).map { list ->
                list.removeAll { it.magazineTarget == id || Section.remoteIdsMatch(id, it.remoteid) }
            }.any { it }
        }
        if (removed) eventBus.post(Message.MAGAZINES_CHANGED)
    }

    companion object {
        /** The remote id of every user's cover stories section. */
        const val COVER_STORIES_REMOTE_ID = "auth/flipboard/coverstories"
    }
}
