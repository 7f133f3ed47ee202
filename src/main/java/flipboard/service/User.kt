package flipboard.service

import flipboard.io.FlipNetwork
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.UserService
import flipboard.model.UserState
import flipboard.util.EventBus
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import pb.l_2
import rxutil.subscribeOnIo
import java.net.URLEncoder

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

    fun findAccount(service: String?): Account? = service?.let { synchronized(accounts) { accounts[it] } }

    /** Who the user is, for crash reports: their id, their accounts' services and their sections' count. */
    val debugInfo: String
        get() = "uid=$uid, accounts=${getServiceIds()}, sections=${sections.size}"

    /** The user has an account on [service]. */
    fun isLoggedInToService(service: String?): Boolean = findAccount(service) != null

    /** The services the user has accounts on. */
    fun getServiceIds(): List<String> = synchronized(accounts) { accounts.keys.toList() }

    /** The email address of the user's own account, null when signed out or not given. */
    val email: String? get() = findAccount("flipboard")?.email

    // --- Signing in: the user's accounts from the server, and the user's sync with it

    /** The user gave an email address. */
    fun hasEmail(): Boolean = !email.isNullOrEmpty()

    /** The user's email address is confirmed (they followed the link the server mailed). */
    fun hasVerifiedEmail(): Boolean = hasEmail() && findAccount("flipboard")?.userService?.confirmedEmail == true

    /** True once the user signed in with the app's own account. */
    val isLoggedIn: Boolean get() = !isAnonymous

    /** The user can tune what sections show (personalise them), which takes an account of their own. */
    val isPersonalizable: Boolean get() = isLoggedIn

    /** The server's list of the user's accounts ("myServices") replaces the accounts kept here. */
    fun updateMyServices(services: List<UserService>?) {
        if (services == null) return
        synchronized(accounts) {
            accounts.clear()
            for (s in services) {
                val service = s.service ?: continue
                accounts[service] = Account(service, s.userid ?: uid.orEmpty(), s.name, s.screenname, s.profileImage, s.email)
                    .also { it.userService = s }
            }
        }
    }

    /** Whether the user may use the fediverse features, and has them on. */
    var apEligible: Boolean = false
    var apEnabled: Boolean = false

    /** The user's profile is private: only the people they approve see it (the account privacy switch). */
    var isPrivate: Boolean = false

    /** Set when the user's state changed and is to be stored. */
    var changed: Boolean = false

    /** State made before the user had an account, to send to the server once they have one. */
    var pendingState: UserState? = null

    /** Runs [change] on the user alone; true from it means the user changed. */
    fun modify(change: () -> Boolean): Boolean = synchronized(this) { change() }

    /** Stores [state] on the server as the user's state; the server answers with the stored state. */
    fun upsyncState(state: UserState): l_2<UserState> {
        val form = "data=" + URLEncoder.encode(flipboard.json.JsonParser.toJson(state.state.data), "UTF-8")
        val body = form.toByteArray(Charsets.UTF_8).toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaType())
        return FlipboardManager.instance.userService.getApiService()
            .putUserState(state.userid, state.getRevision(), QueryRequestBody(body))
            .subscribeOnIo()
    }

    /** How the user's sync with the server went. */
    enum class SyncStatus {
        SYNC_STARTED, SYNC_SUCCEEDED, SYNC_FAILED,
        /** Nothing was to be synced, so no sync ran (told by those who wait on one, not by [startSync]). */
        SYNC_NOT_REQUIRED
    }

    /** Each status of this user's syncs, as they happen (see [addObserver] for a replay of the last). */
    val syncStateEvents = EventBus<SyncStatus>()

    private val syncObservers = ArrayList<(User, SyncStatus, Any?) -> Unit>()

    /** How the user's last sync ended (null before one ended), told to observers added since. */
    private var lastSyncResult: Pair<SyncStatus, Any?>? = null

    private var syncing = false

    /**
     * [observer] is told how each sync of this user goes, on the main thread; added while no sync
     * runs, it is told at once how the last one ended.
     */
    fun addObserver(observer: (User, SyncStatus, Any?) -> Unit) {
        val replay = synchronized(syncObservers) {
            syncObservers += observer
            if (syncing) null else lastSyncResult
        }
        replay?.let { (status, data) -> FlipboardManager.instance.runOnMainThread { observer(this, status, data) } }
    }

    /** Tells the observers registered now (each once per status), on the main thread. */
    private fun notifySync(status: SyncStatus, data: Any?) {
        val observers = synchronized(syncObservers) {
            if (status != SyncStatus.SYNC_STARTED) {
                syncing = false
                lastSyncResult = status to data
            }
            syncObservers.toList()
        }
        FlipboardManager.instance.runOnMainThread {
            observers.forEach { it(this, status, data) }
        }
        syncStateEvents.post(status)
    }

    /**
     * Fetches the user's info from the server (their accounts); observers hear SYNC_SUCCEEDED or,
     * when the server can't be reached or refuses, SYNC_FAILED with the error. While a sync runs,
     * another start joins it.
     */
    fun startSync() {
        synchronized(syncObservers) {
            if (syncing) return
            syncing = true
        }
        notifySync(SyncStatus.SYNC_STARTED, null)
        FlipboardManager.instance.userService.getApiService().getUserInfo(0)
            .subscribeOnIo()
            .subscribe({ info ->
                if (info.success) {
                    updateMyServices((info.userInfo ?: info).myServices)
                    updateMagazines((info.userInfo ?: info).magazines)
                    // The sections the user follows are the server's list of them (home's carousel):
                    // the table of contents takes them from there. Then the user's state (what they
                    // muted); the sync ends once both are here.
                    val fetchState = {
                        FlipboardManager.instance.userService.getApiService().getUserState(null)
                            .subscribeOnIo()
                            .subscribe({ state ->
                                if (state.success) setUserState(state)
                                notifySync(SyncStatus.SYNC_SUCCEEDED, info)
                            }, { notifySync(SyncStatus.SYNC_SUCCEEDED, info) })
                    }
                    FlipNetwork.refresh().subscribe({ carousel -> replaceSections(carousel.favorites); fetchState() }, { fetchState() })
                } else {
                    notifySync(SyncStatus.SYNC_FAILED, info.errormessage)
                }
            }, { notifySync(SyncStatus.SYNC_FAILED, it) })
    }

    /** Told once how a sync started by [syncUser] ended: its result, or the error's message. */
    interface SyncUserCallback<T> {
        fun onError(msg: String?)
        fun onSuccess(result: T)
    }

    /** Starts (or joins) a sync of the user; [callback] hears once how it ends. */
    fun syncUser(callback: SyncUserCallback<Any?>) {
        startSync()
        lateinit var observer: (User, SyncStatus, Any?) -> Unit
        observer = { _, status, data ->
            if (status == SyncStatus.SYNC_SUCCEEDED || status == SyncStatus.SYNC_FAILED) {
                synchronized(syncObservers) { syncObservers.remove(observer) }
                if (status == SyncStatus.SYNC_SUCCEEDED) {
                    callback.onSuccess(data)
                } else {
                    callback.onError((data as? Throwable)?.message ?: data?.toString())
                }
            }
        }
        addObserver(observer)
    }

    /** True while the user has no account of their own yet (its details are still to be given). */
    fun needsAccountDetails(): Boolean = isAnonymous

    /** What happens to the user, for the screens and syncs that follow it. */
    enum class Message { EDITION_CHANGED, USER_STATE_CHANGED, MAGAZINES_CHANGED, SECTIONS_CHANGED }

    val eventBus = EventBus<Message>()

    init {
        // A change of the user's state (what they muted) is stored on the server; the server's
        // answer gives the revision the next change is based on.
        eventBus.events().subscribe({ message ->
            if (message == Message.USER_STATE_CHANGED) {
                val state = userState
                upsyncState(state).subscribe({ stored ->
                    if (stored.success) state.setRevision(stored.getRevision())
                }, { })
            }
        }, { })
    }

    /**
     * The content guide edition changed: the content that depends on it (cover stories, the
     * content guide) is to be fetched again by those listening to [eventBus].
     */
    fun onEditionChanged() {
        eventBus.post(Message.EDITION_CHANGED)
    }
    /** The sections the user follows, in the order of their table of contents. */
    val sections: MutableList<Section> = ArrayList()

    /**
     * The user's sections become the cover stories (first, hidden from the table of contents) and
     * [followed] (the server's list, in its order); a section already here is kept as it is (with
     * its items). The screens hear of it as [SectionsReplaced].
     */
    fun replaceSections(followed: List<Section>) {
        synchronized(sections) {
            val kept = listOf(getCoverStoriesSection()) + followed.map { section -> findSection(section.remoteId) ?: section }
            sections.clear()
            sections.addAll(kept)
        }
        eventBus.post(Message.SECTIONS_CHANGED)
        globalEventBus.post(SectionsReplaced(this, true))
    }

    /** The followed section with this remote id, or null when the user does not follow it. */
    fun findSection(remoteId: String?): Section? = synchronized(sections) { sections.firstOrNull { it.matchesRemoteId(remoteId) } }

    /**
     * Moves the section at [fromIndex] of the user's sections to [toIndex] (the table of contents'
     * reorder); the screens hear of it as [SectionsReplaced] ([isRefresh]: rebind every tile).
     */
    fun moveSection(fromIndex: Int, toIndex: Int, isRefresh: Boolean) {
        val moved = synchronized(sections) {
            if (fromIndex !in sections.indices || toIndex !in sections.indices) return@synchronized false
            sections.add(toIndex, sections.removeAt(fromIndex))
            true
        }
        if (moved) {
            eventBus.post(Message.SECTIONS_CHANGED)
            globalEventBus.post(SectionsReplaced(this, isRefresh))
            // The server keeps the same order (home's carousel), which leaves out the cover stories.
            val offset = if (sections.firstOrNull()?.isHiddenFromToc == true) 1 else 0
            FlipNetwork.moveFavorite(fromIndex - offset, toIndex - offset)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .subscribe({ }, { })
        }
    }

    /** The followed section [link] names, or a new one made from the link ([getSectionById]). */
    fun getSectionByLink(link: com.flipboard.data.models.ValidSectionLink): Section =
        getSectionById(link.remoteId, link.feedType, link.title, link.service, null, link.private)

    /**
     * The section a feed item's section link [link] names, as [getSectionById] finds or makes it;
     * a link with no remote id names an empty one.
     */
    fun getSectionForLink(link: flipboard.model.FeedSectionLink?): Section =
        getSectionById(link?.remoteid.orEmpty(), link?.feedType, link?.title, link?.service, link?.imageURL, link?._private ?: false)

    /** On a topic the user follows, show the follow button rather than the personalize button (the user's choice). */
    var prefersFollowButton: Boolean = false

    /** The user chose to hide how many followers they have (their profile shows no count). */
    var isFollowersHidden: Boolean = false

    /** The user's profile is on the fediverse: their handle is shown as a fediverse address (user@domain). */
    var isProfileFederated: Boolean = false

    /** True when the user's handle is shown as their fediverse address ([isProfileFederated]). */
    fun usesFlipboardEmail(): Boolean = isProfileFederated

    /** True while the user's info is fetched from the server ([startSync]). */
    val isUpdating: Boolean get() = synchronized(syncObservers) { syncing }

    /**
     * The followed section with this remote id or, when the user does not follow it, a new section
     * with the given id and details (not added to the user's sections).
     */
    /** The section [link] leads to: the user's own when they have it, else one made from the link. */
    fun sectionForLink(link: com.flipboard.data.models.ValidSectionLink): Section =
        getSectionById(link.remoteId, link.feedType, link.title, link.service, null, link.private)

    @JvmOverloads
    fun getSectionById(
        remoteId: String,
        feedType: String? = null,
        title: String? = null,
        service: String? = null,
        imageURL: String? = null,
        isPrivate: Boolean = false,
    ): Section = findSection(remoteId) ?: Section(remoteId, feedType, title, service ?: "flipboard", imageURL, isPrivate)

    /**
     * Follows [section]: adds it to the user's sections at [position] (at the end when negative or
     * past the end) unless a section with its remote id is there already. [notify] tells the
     * user's listeners ([Message.SECTIONS_CHANGED]) and the screens listing the sections
     * ([SectionsReplaced]); a batch passes true only with its last section.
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
            // The screens listing the user's sections (home's Following) take them anew, as after an unfollow.
            globalEventBus.post(SectionsReplaced(this, false))
        }
        return added
    }

    /**
     * Follows [section] from [navFrom]: it joins the user's sections (told to the listeners when
     * [notify]; a batch passes [updateNow] only with its last section) and the server's list of
     * them (the home carousel). The ad that offered it (if any) has its follow [metric] sent.
     * [onResult] gets the section once the server answered (either way), [feedId] names the feed
     * the follow was made in. Everyone hears of it as a [FollowingChangedEvent].
     */
    @JvmOverloads
    fun followSection(
        section: Section,
        notify: Boolean = true,
        updateNow: Boolean = true,
        navFrom: String? = null,
        metric: String? = null,
        ad: Ad? = null,
        feedId: String? = null,
        onResult: ((Section) -> Unit)? = null,
    ) {
        addSection(section, -1, true, notify && updateNow, navFrom, feedId, null)
        AdMetricsReporter.trackMetric(metric, ad, true, false)
        globalEventBus.post(FollowingChangedEvent(section, true))
        FlipNetwork.addFavorite(section, navFrom ?: "").subscribe(
            { onResult?.invoke(section) },
            { onResult?.invoke(section) },
        )
    }

    /**
     * Unfollows [section]: it leaves the user's sections (told to the listeners when [notify]) and
     * the server's list. The ad that offered it (if any) has its unfollow [metric] sent.
     */
    @JvmOverloads
    fun unfollowSection(section: Section, notify: Boolean = true, navFrom: String? = null, metric: String? = null, ad: Ad? = null) {
        val removed = synchronized(sections) { sections.removeAll { it.matchesRemoteId(section.remoteId) } }
        if (removed && notify) {
            eventBus.post(Message.SECTIONS_CHANGED)
            // The screens listing the user's sections (home's Following) take them anew.
            globalEventBus.post(SectionsReplaced(this, false))
        }
        AdMetricsReporter.trackMetric(metric, ad, true, false)
        globalEventBus.post(FollowingChangedEvent(section, false))
        FlipNetwork.removeFavorite(section, navFrom ?: "").subscribe({ }, { })
    }

    /** The user pays for the subscription that unlocks the briefing's sections. */
    var isPlusUser: Boolean = false

    /** What the user did to an item, for the feeds that show it (and offer to undo it). */
    enum class UserEventType { DISINTEREST, OFF_TOPIC, REPORT_PAYWALL, FLAGGED_ITEM, MUTED_ITEM, UNMUTED_SOURCE }

    class UserEvent(val type: UserEventType, val item: FeedItem)

    /** The user's item events ([UserEvent]). */
    val events = EventBus<UserEvent>()

    /** Told how a request made for the user ended (e.g. pinning an item). */
    interface RequestCallback {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * Pins [item] to the top of the magazine [section] (one the user owns), or takes the pin off
     * ([pinned] false): the server keeps it; [callback] hears how it answered, on the main thread.
     */
    fun setItemPinned(section: Section, item: FeedItem, pinned: Boolean, callback: RequestCallback) {
        FlipboardManager.instance.flapClient.service
            .setMagazinePinnedItem(section.meta.magazineTarget ?: section.remoteId, if (pinned) item.id else "")
            .subscribeOnIo()
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ if (it.success) callback.onSuccess() else callback.onFailure() }, { callback.onFailure() })
    }

    /** True right after the user made their account (a sign-up), until the app starts again. */
    /** The server's id for this user on this install (the tuuid of its requests); null until fetched, or once cleared as stale. */
    var tuuid: String? = null
        set(value) {
            field = value
            tuuidFetchedAtMillis = if (value != null) System.currentTimeMillis() else 0L
        }

    private var tuuidFetchedAtMillis = 0L

    /** True when [tuuid] was fetched longer than a day before [nowMillis], so it is cleared and fetched again. */
    fun shouldRefetch(nowMillis: Long): Boolean =
        tuuid != null && nowMillis - tuuidFetchedAtMillis > TUUID_MAX_AGE_MILLIS

    var newAccount: Boolean = false

    fun isNewAccount(): Boolean = newAccount

    /** The user's cover stories (their personal front page, For You): the followed one, else a new one. */
    fun getCoverStoriesSection(): Section =
        findSection(COVER_STORIES_REMOTE_ID) ?: Section(COVER_STORIES_REMOTE_ID, "coverstories", FlipboardManager.instance.appContext.getString(flipboard.core.R.string.for_you_title))

    /** The section the table of contents opens with (its first tile): the user's cover stories. */
    val tocSection: Section get() = getCoverStoriesSection()

    /**
     * The screens that show the user's sections take them anew (e.g. after the sections' details
     * changed): the user's listeners hear [Message.SECTIONS_CHANGED], every screen [SectionsReplaced].
     */
    fun reloadSections() {
        eventBus.post(Message.SECTIONS_CHANGED)
        globalEventBus.post(SectionsReplaced(this, true))
    }

    /** A read-only user can't follow sections, so follow buttons are not offered. */
    fun isFollowingDisabled(): Boolean = readOnly

    /** The ids of the users this user blocked on the app's own service, as blocked from here. */
    private val blockedUserIds: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())

    /** Whether this user blocked [userid] (their comments are left out of comment lists). */
    fun isUserBlocked(userid: String?): Boolean = userid != null && userid in blockedUserIds

    /** Keeps [userid] as blocked by this user, or no longer. */
    fun setUserBlocked(userid: String, blocked: Boolean) {
        if (blocked) blockedUserIds.add(userid) else blockedUserIds.remove(userid)
    }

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

    /**
     * The user muted [item]'s author or its source, so it is not shown; with [checkParent], also
     * when they muted those of the group the item is in.
     */
    fun isHidden(item: FeedItem?, checkParent: Boolean): Boolean {
        if (item == null) return false
        val data = userState.state.data ?: return false
        val authorMuted = data.mutedAuthors?.any {
            (it.authorID != null && it.authorID == item.userid) ||
                (it.authorUsername != null && it.authorUsername == item.authorUsername)
        } == true
        val domain = item.sourceDomain
        if (authorMuted || (domain != null && data.mutedSourceDomains?.contains(domain) == true)) return true
        return checkParent && isHidden(item.parentGroup, true)
    }

    /** Hides the items of [author] from now on; USER_STATE_CHANGED tells the sync to store the state. */
    fun muteAuthor(author: UserState.MutedAuthor) {
        val data = userState.state.data ?: UserState.Data().also { userState.state.data = it }
        val muted = data.mutedAuthors ?: ArrayList<UserState.MutedAuthor>().also { data.mutedAuthors = it }
        if (author !in muted) {
            muted.add(author)
            eventBus.post(Message.USER_STATE_CHANGED)
        }
    }

    /** Hides the items from the source [domain] from now on; USER_STATE_CHANGED tells the sync to store the state. */
    fun muteSourceDomain(domain: String) {
        val data = userState.state.data ?: UserState.Data().also { userState.state.data = it }
        val muted = data.mutedSourceDomains ?: ArrayList<String>().also { data.mutedSourceDomains = it }
        if (domain !in muted) {
            muted.add(domain)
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

    /**
     * Sign-up and log-in are offered to a user without an account of the app's own (the signed-out
     * user); a signed-in user gets their account settings instead.
     */
    fun canShowLoginOptions(): Boolean = isAnonymous

    private var notificationSettings: MutableMap<String, Boolean>? = null

    /** The user's choices of push notification kinds (type to on/off); null until the user has any. */
    fun getNotificationSettings(): MutableMap<String, Boolean>? = notificationSettings

    fun setNotificationSettings(settings: MutableMap<String, Boolean>?) {
        notificationSettings = settings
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

    /**
     * Fetches the user's own and contributed magazines again (off the main thread); both lists
     * here are replaced once both arrive. A failed fetch leaves them as they were.
     */
    fun refreshMagazines() {
        val userId = uid ?: return
        val api = FlipboardManager.instance.userService.service
        l_2.Q0(api.getMagazines(userId), api.getContributorMagazines(userId)) { owned, contributed ->
            Pair(owned.magazines ?: emptyList(), contributed.magazines ?: emptyList())
        }
            .subscribeOnIo()
            .subscribe({ (owned, contributed) -> updateMagazines(owned, contributed) }, { })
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
        if (removed) {
            eventBus.post(Message.MAGAZINES_CHANGED)
            globalEventBus.post(SectionRemoved(id))
        }
    }

    /** The user contributes to the magazine [section] (it is among the magazines of others they add to). */
    fun isContributor(section: Section): Boolean =
        contributorMagazines.any { Section.remoteIdsMatch(section.remoteId, it.remoteid) }

    /** On [globalEventBus]: the user flipped [item] into the section [sectionId]. */
    class ItemFlipped(val sectionId: String, val item: flipboard.model.FeedItem)

    /** On [globalEventBus]: the section [sectionId] (a magazine) is gone (deleted, or left). */
    class SectionRemoved(val sectionId: String)

    companion object {
        /** Events about sections that concern every screen, whichever user they came from ([FollowingChangedEvent]). */
        @JvmField
        val globalEventBus = EventBus<Any>()

        @JvmStatic
        fun globalEvents(): l_2<Any> = globalEventBus.events()

        /** The remote id of every user's cover stories section. */
        const val COVER_STORIES_REMOTE_ID = "auth/flipboard/coverstories"

        /** How long a fetched tuuid is used before it is fetched again. */
        const val TUUID_MAX_AGE_MILLIS = 24L * 60 * 60 * 1000
    }
}
