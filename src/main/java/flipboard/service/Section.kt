package flipboard.service

import android.net.Uri
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.Image
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.util.EventBus
import lifecycle.bind

/**
 * A feed the user can open: a topic, a magazine, a profile, a custom feed or a service's stream,
 * known by its remote id. It holds the items fetched for it and the metadata that came with them.
 */
class Section(
    remoteId: String,
    var feedType: String? = null,
    var title: String? = null,
    var service: String? = "flipboard",
    var imageURL: String? = null,
    var isPrivate: Boolean = false,
) {
    /** The id the server knows the section by, e.g. "auth/flipboard/curator/magazine/123". */
    var remoteId: String = remoteId
        private set

    /** A section made from a link to it in an item (author, topic, magazine, ...). */
    constructor(link: FeedSectionLink) : this(
        link.remoteid ?: "",
        link.type,
        link.title,
        link.service ?: "flipboard",
        link.imageURL,
    )

    /** A board as the server lists it: its id, kind, title and service, with its board details (id, topic, topics, version). */
    constructor(board: TocSection) : this(board.remoteid, board.feedType, board.title, board.service ?: "flipboard") {
        feedSection.boardId = board.boardId
        feedSection.rootTopic = board.rootTopic
        feedSection.subsections = board.subsections
        feedSection.excludedSubsections = board.excludedSubsections
        feedSection.ranking = board.ranking
        feedSection.version = board.version
        meta.rootTopic = board.rootTopic?.remoteid
    }

    /** A section the user picked as a topic (the topic picker's). */
    constructor(topic: TopicInfo) : this(topic.remoteid, topic.feedType, topic.title)

    /** A section of the first launch (picked, or a default of the first-launch configuration), shown under [title]. */
    constructor(firstRunSection: FirstRunSection, title: String?) : this(
        firstRunSection.remoteid,
        firstRunSection.feedType,
        title,
        firstRunSection.service ?: "flipboard",
        firstRunSection.imageURL,
    )

    /** The profile section of the person behind [account] (their items on that service). */
    constructor(account: Account) : this(
        sectionIdForUserId(account.serviceId, account.service),
        "profile",
        account.name,
        account.service,
        account.profileImage,
    )

    /** A section of one item alone (an item opened outside any section), holding that item. */
    constructor(item: FeedItem) : this("synthetic/item/" + (item.id ?: ""), item.type, item.title) {
        items.add(item)
    }

    private var fromBranch = false

    /** Marks the section as named by the referral link that opened the app. */
    fun setFromBranch(fromBranch: Boolean) {
        this.fromBranch = fromBranch
    }

    fun isFromBranch(): Boolean = fromBranch

    val sectionId: String get() = remoteId

    /** The remote id without a user's authorization prefix, as usage events log it. */
    val logId: String get() = remoteId.removePrefix("auth/")

    val serviceName: String? get() = service

    /** Metadata the server sends with the feed (at first, what [save] kept on the device for this id). */
    val meta: Meta = savedMeta(remoteId) ?: Meta()

    /** The server gave this section an ad unit of its own: the ads asked for it are targeted at it. */
    fun isAdTargeted(): Boolean = meta.adHints?.gamAdUnit?.unit_id != null

    /**
     * Keeps [meta] on the device under the remote id: a section made later with this id starts from
     * it. A followed section's change also goes to the user's listeners ([User.Message.SECTIONS_CHANGED]).
     */
    fun save() {
        savedSections()?.edit()?.putString(remoteId, flipboard.json.JsonParser.toJson(meta))?.apply()
        changeEvents.post(ChangeEvent.MetaChanged)
        val user = FlipboardManager.instanceOrNull?.currentUser ?: return
        if (user.findSection(remoteId) === this) {
            user.eventBus.post(User.Message.SECTIONS_CHANGED)
        }
    }

    /**
     * The server's description of this section (its table-of-contents entry): for a board, its
     * board id, root topic and subsections (the topics it holds). Its id, title, kind and service
     * are the section's own as they are now, and its tile image the section's image until one is set.
     */
    val feedSection: TocSection = TocSection()
        get() = field.also {
            it.remoteid = remoteId
            it.title = title
            it.feedType = feedType
            it.service = service
            if (it.tileImage == null) {
                it.tileImage = imageURL?.let { url -> Image(originalURL = url) }
            }
        }

    /** The id of the board this section is (null for a section that is not a board). */
    var boardId: String?
        get() = feedSection.boardId
        set(value) {
            feedSection.boardId = value
        }

    /** A board (a feed the user built on a topic). */
    fun isBoardSection(): Boolean = feedType == "board" || boardId != null

    /** The name of a magazine's author (null for other sections). */
    val author: String? get() = meta.authorDisplayName

    /** The user's own home feed (For You: their cover stories). */
    fun isForYou(): Boolean = remoteIdsMatch(remoteId, User.COVER_STORIES_REMOTE_ID)

    /** The user can pick the topics this section shows: a topic, a board grown from one, or For You. */
    fun isPersonalizable(): Boolean = isTopic || isFollowedFeed || isForYou()

    /** The customise sheet offers the server's preselected topics picked already. */
    val isTopicPreselectEnabled: Boolean get() = meta.preselectTopics

    /** Searching from the customise sheet finds magazines too (For You), not just topics. */
    val isMagazineSearchEnabled: Boolean get() = isForYou()

    private var customizing = false

    /** The section is being customised (its customise sheet is loading its topics). */
    fun isCustomizing(): Boolean = customizing

    fun setCustomizing(customizing: Boolean) {
        this.customizing = customizing
    }

    /** The items fetched so far, oldest request first. */
    val items: MutableList<FeedItem> = ArrayList()

    val isTopic: Boolean get() = feedType == "topic" || remoteId.startsWith("flipboard/topic/")

    /** A hashtag's feed (the items tagged with it), which the app shows like a topic. */
    val isHashtag: Boolean get() = feedType == "hashtag" || remoteId.startsWith("flipboard/hashtag/")

    fun isMagazine(): Boolean = feedType == "magazine" || remoteId.contains("/magazine/")

    /**
     * The section's items carry the section's own likes and flips (a magazine): their global
     * counts are shown, and the item's own like and flip are not offered.
     */
    val isSocialEnabled: Boolean get() = isMagazine()

    /** The partner whose edition this section is shown in, when it is one (sent with invitations). */
    var partnerId: String? = null

    /** A feed the user built from sources they picked (a board with no topic at its root): they may delete it. */
    fun isCustomFeed(): Boolean = isEmptyBoard

    /** The id the server knows a custom feed by: its board id, else its remote id. */
    val customFeedId: String get() = boardId ?: remoteId

    /** The section may be shared: a private section (a private magazine) may not. */
    fun canShare(): Boolean = !isPrivate

    /** A section that is neither a topic, a magazine nor a profile (e.g. a source's or a search's feed). */
    val isGenericSection: Boolean get() = !isTopic && !isMagazine() && !isProfile()

    fun isProfile(): Boolean = feedType == "profile" || remoteId.startsWith("flipboard/curator%2F") ||
        remoteId.startsWith("flipboard/user/")

    /**
     * A user's likes shown as a feed: "auth/flipboard/curator%2Flikes" (one's own) or
     * "flipboard/curator%2Flikes%2F<uid>", as [ads.ActivityNavigator] opens them.
     */
    fun isCuratorLikes(): Boolean = logId.startsWith("flipboard/curator%2Flikes")

    fun findItem(itemId: String?): FeedItem? = itemId?.let { id -> synchronized(items) { items.firstOrNull { it.id == id } } }

    /**
     * Adds items the user has seen outside this section's fetched feed (e.g. an item opened on its
     * own) to [items], so they can be found by id; an item whose id is already there is left out.
     */
    fun addSeenItems(seenItems: List<FeedItem>) {
        synchronized(items) {
            seenItems.forEach { if (findItem(it.id) == null) items.add(it) }
        }
    }

    /**
     * An edition: a curated issue of items (feed type "edition") read from start to end; its items
     * are shown without likes and flips, and its feed ends with an edition footer.
     */
    val isEdition: Boolean get() = feedType == "edition"

    fun matchesRemoteId(otherRemoteId: String?): Boolean = otherRemoteId != null && logId == otherRemoteId.removePrefix("auth/")

    /** A profile section's user id ("<service>/user/<id>"), null for any other section. */
    val userId: String?
        get() = logId.substringAfter("/user/", "").takeIf { it.isNotEmpty() }

    /**
     * A board the user put together from sources, with no topic at its root (the server's boards
     * without one are stored under [NO_ROOT_TOPIC]): it is edited, not personalised.
     */
    val isEmptyBoard: Boolean get() = feedType == "board" && (meta.rootTopic == null || meta.rootTopic == NO_ROOT_TOPIC)

    /** A board grown from a topic the user follows: personalised like the topic. */
    val isFollowedFeed: Boolean get() = feedType == "board" && !isEmptyBoard

    /**
     * A feed of a topic (a topic, or a board grown from one) whose stories the user can tune: telling
     * the server "less like this" about an item is kept for the topic.
     */
    val isTopicMutable: Boolean get() = isTopic || isFollowedFeed

    /** The results of a search, shown as a feed. */
    /** When the section's items were last fetched (ms since 1970); 0 until they are. */
    var lastUpdated: Long = 0

    /** True while the section's items are being fetched ([SectionActions.updateSections]). */
    @Volatile
    var isRefreshing: Boolean = false

    /**
     * The section's feed can be fetched again on demand (pulled to refresh): a feed the server
     * updates. A section of one item alone (an item opened outside any section) has nothing to refetch.
     */
    val isRefreshable: Boolean get() = !isLocal()

    /**
     * The groups the feed's metadata sent beside its items (a topic's subsection tabs, a
     * community's magazines, pageboxes), as of the last fetch; empty until then.
     */
    @Volatile
    var sidebarGroups: List<flipboard.model.SidebarGroup> = emptyList()

    /**
     * How the section's loading goes, as each step happens ([SectionActions.updateFeed]): nothing
     * is replayed to later subscribers. Safe to post to from any thread.
     */
    val stateEvents: io.reactivex.rxjava3.processors.FlowableProcessor<SectionLoadState> =
        io.reactivex.rxjava3.processors.PublishProcessor.create<SectionLoadState>().toSerialized()

    /** How the server lays out this section's vertical feed (its header and first items), when it says. */
    var nglFeedConfig: flipboard.model.NglFeedConfig? = null

    /**
     * The section's load as far as it went, for a page that shows the section again: the last
     * [SectionLoadState.LoadFinished], so the page lays out the items the section holds.
     */
    fun getCachedEvents(): io.reactivex.rxjava3.core.Observable<SectionLoadState> =
        io.reactivex.rxjava3.core.Observable.just<SectionLoadState>(SectionLoadState.LoadFinished())

    /** The next update fetches the section afresh, however recently it was fetched. */
    fun markStale() {
        lastUpdated = 0
    }

    /** A section kept on the device only (e.g. one item opened outside any section): the server has no feed for it. */
    fun isLocal(): Boolean = remoteId.startsWith("synthetic/") || remoteId.startsWith("flipboard/synthetic/")

    /** The section stands for one requested item (opened outside any feed). */
    fun isItemRequest(): Boolean = isLocal()

    /** Its items may be kept on the device for reading later: a public section the server has. */
    fun isCacheable(): Boolean = !isLocal() && !isPrivate

    /** A private section: its content can't be flipped into magazines. */
    fun isRestricted(): Boolean = isPrivate

    /** A curated package (a vertical feed put together by editors). */
    fun isCuratedPackage(): Boolean = feedType == "package" || remoteId.contains("/package/")

    /** [user] made it (a magazine whose author they are). */
    fun isOwnedBy(user: User): Boolean = user.findMagazineByRemoteId(remoteId)?.author?.userid == user.uid

    /** For a profile: the id of the person it is of; null for other sections. */
    fun getAuthorUserId(): String? = if (isProfile()) meta.profileSectionLink?.userID else null

    /** For a profile: the current user blocked its person. */
    fun isBlocked(): Boolean = meta.isBlocked

    /** The user muted [item]'s author or its source (as [isItemMuted]). */
    fun isMuted(item: FeedItem): Boolean = isItemMuted(item)

    /** The items of this section that a feed shows hidden (muted or dismissed) for now. */
    private val hiddenItemIds = java.util.Collections.synchronizedSet(HashSet<String>())

    /** A feed hid [item] of this section. */
    fun onItemHidden(item: FeedItem) {
        item.idString?.let { hiddenItemIds.add(it) }
    }

    /** A feed showed [item] of this section again. */
    fun onItemRestored(item: FeedItem) {
        item.idString?.let { hiddenItemIds.remove(it) }
    }

    /** Items of this section are shown hidden, and may be shown again once the user unmutes them. */
    fun hasPendingHidden(): Boolean = hiddenItemIds.isNotEmpty()

    /** The section's items as its feed lists them. */
    val feedItems: List<FeedItem> get() = items

    /** A feed of what the user follows (a board grown from their topics): shown under a topic header. */
    val isFollowingOnly: Boolean get() = isFollowedFeed

    /** A section whose feed is led by its subsection tabs (a topic). */
    val isSidebarOnly: Boolean get() = isTopic

    /** A community group. */
    val isCommunity: Boolean get() = feedType == "community" || meta.joinTarget != null

    /** The user's own: their cover stories, or a magazine or custom feed they made. */
    val isPersonalSection: Boolean get() = isForYou() || isUserOwned()

    /** The section shows a cover before its items. */
    fun hasCover(): Boolean = meta.usesSectionCover

    /** What the server said about the section (its description...). */
    val sectionInfo: Meta get() = meta

    /** The web page of the section's source, when it has one. */
    val sectionUrl: String? get() = meta.sourceURL

    /** A section people flip items into (a magazine or a profile): it is shared and flipped as a whole. */
    val isFlipSection: Boolean get() = isMagazine() || isProfile()

    /** Anyone may see it (not private). */
    val isPublic: Boolean get() = !isPrivate

    /** The section can be followed by [user]: one the server has, for a user who may change their sections. */
    fun canUserFollow(user: User): Boolean = !isLocal() && !user.isReadOnly()

    /** [user] may add this section to their own (follow it): not their own, and not one kept on the device only. */
    fun canUserAddItems(user: User): Boolean = canUserFollow(user) && !isOwnedBy(user)

    /** The section can be shared by an invitation link: a topic the server has. */
    fun hasBranchLink(): Boolean = isTopic && !isLocal()

    /** The section can't be followed from a link to it: the current user's own profile, or one kept on the device only. */
    val isFollowDisabled: Boolean get() = isLocal() || (isProfile() && isCurrentUser(getAuthorUserId()))

    /**
     * The section's count of [type] (e.g. "follower") as its metadata gives it now and after each
     * change of the section's own data; empty while it has none.
     */
    fun sectionEvents(type: String): io.reactivex.rxjava3.core.Observable<java.util.Optional<flipboard.model.Metric>> =
        stateEvents.toObservable()
            .filter { it is SectionLoadState.SectionChanged || it is SectionLoadState.LoadFinished }
            .startWithItem(SectionLoadState.SectionChanged)
            .map { java.util.Optional.ofNullable(meta.metrics?.firstOrNull { metric -> metric.type == type }) }

    /** The section's [sidebarGroups] now and after each load or change of its data. */
    fun observeSidebarGroups(): io.reactivex.rxjava3.core.Observable<List<flipboard.model.SidebarGroup>> =
        stateEvents.toObservable()
            .filter { it is SectionLoadState.SectionChanged || it is SectionLoadState.LoadFinished }
            .startWithItem(SectionLoadState.SectionChanged)
            .map { sidebarGroups }

    /** [link] leads to this section. */
    fun isSameSection(link: FeedSectionLink?): Boolean = link?.remoteid?.let { remoteIdsMatch(remoteId, it) } == true

    /** Items of this section show no attribution row (who brought them, why). */
    fun isAttributionHidden(): Boolean = meta.attributionHidden

    /** Someone else's profile: the user can report its person. */
    fun isFlaggable(): Boolean = isProfile() && !isCurrentUser(getAuthorUserId())

    /** Tells [stateEvents]' subscribers that the section's loading reached [state]. */
    fun postState(state: SectionLoadState) {
        stateEvents.onNext(state)
    }

    /** The user's cover stories lead their list of sections but get no tile of their own in the table of contents. */
    val isHiddenFromToc: Boolean get() = matchesRemoteId(User.COVER_STORIES_REMOTE_ID)

    /** The day's briefing ("Today"), listed under its author's name rather than a title. */
    val isTodayFeed: Boolean get() = feedType == "today" || logId.endsWith("/today")

    /** The name of whoever is behind the section (a profile's person, a magazine's author). */
    var authorName: String? = null

    /** Lists show the section under [alternateTitle] rather than its title: the day's briefing. */
    fun useAlternateTitle(): Boolean = isTodayFeed

    /** The day's briefing's name in lists: its author's, else the generic "Today" title. */
    val alternateTitle: String
        get() = authorName ?: FlipboardManager.instance.appContext.getString(flipboard.core.R.string.today_feed_title)

    val isSearchFeed: Boolean get() = feedType == "search" || logId.startsWith("flipboard/search")

    /** The section's service wants an account the user has not connected. */
    val isLoginRequired: Boolean
        get() = service != null && service != "flipboard" && FlipboardManager.instance.currentUser.findAccount(service) == null

    /** The server said the feed has no items beyond those fetched. */
    var eof: Boolean = false

    /** The key of the feed's next page, as the server sent it with the last page; null when it sent none. */
    @Volatile
    var nextPageKey: String? = null

    /** The feed has no items beyond those fetched. */
    fun isEndOfFeed(): Boolean = eof

    /** The server has a page after those fetched ([fetchMore] gets it). */
    val canFetchMore: Boolean get() = !eof && nextPageKey != null

    /** The section's items were handed to it rather than fetched page by page (an item shown on its own). */
    val isNotPaginated: Boolean get() = !isRefreshable

    /** The feed goes on past the pages laid out so far: they are laid out as the reader gets near. */
    val isLooping: Boolean get() = !isNotPaginated && !eof

    /** Its end page offers to load the section again (a feed the server updates). */
    val isTapToReload: Boolean get() = isRefreshable

    /** Everything it holds is laid out at once: no more items will come. */
    val shouldGroupEagerly: Boolean get() = isNotPaginated || eof

    /** A section known only by its id so far: never fetched and without a title. */
    val isPlaceholder: Boolean get() = title == null && lastUpdated == 0L && items.isEmpty()

    /** The items held were fetched in the last minute: they are shown rather than fetched again. */
    val shouldUseCachedItems: Boolean
        get() = items.isNotEmpty() && System.currentTimeMillis() - lastUpdated <= CACHED_ITEMS_MAX_AGE_MS

    /** The items of ads that took a page of the section's own ([reserveAdSlot]). */
    val adSlotItems: MutableList<FeedItem> = java.util.Collections.synchronizedList(ArrayList())

    /** The item with [id] among those held or those of its ads' pages, if any. */
    fun findItemById(id: String): FeedItem? =
        synchronized(items) { items.firstOrNull { it.id == id } } ?: synchronized(adSlotItems) { adSlotItems.firstOrNull { it.id == id } }

    /**
     * The items held, told as one load ([SectionLoadState.LoadStarted], one
     * [SectionLoadState.ItemAdded] each, [SectionLoadState.LoadFinished]) to whoever subscribes.
     */
    fun loadCachedItems(): pb.l_2<SectionLoadState> {
        val held = synchronized(items) { items.toList() }
        val events = ArrayList<SectionLoadState>(held.size + 2)
        events += SectionLoadState.LoadStarted(false)
        held.mapTo(events) { SectionLoadState.ItemAdded(it) }
        events += SectionLoadState.LoadFinished(false)
        return pb.l_2.wrap(io.reactivex.rxjava3.core.Observable.fromIterable(events))
    }

    /** Where [persist] keeps the items. */
    private val persistedItemsFile: java.io.File
        get() = java.io.File(FlipboardManager.instance.appContext.cacheDir, "sections/${Uri.encode(remoteId)}.json")

    /** Keeps the items held (and the next page's key) on the device, for [restoreState] after a restart. */
    fun persist() {
        val held = synchronized(items) { items.toList() }
        val file = persistedItemsFile
        file.parentFile?.mkdirs()
        val state = com.google.gson.JsonObject()
        state.add("items", flipboard.json.JsonParser.gson().toJsonTree(held))
        nextPageKey?.let { state.addProperty("pageKey", it) }
        state.addProperty("eof", eof)
        file.writeText(state.toString())
    }

    /** Takes back the items [persist] kept, when the section holds none (its screen was restarted). */
    fun restoreState() {
        if (items.isNotEmpty()) return
        val file = persistedItemsFile
        if (!file.exists()) return
        val state = flipboard.json.JsonParser.fromJson(file.readText(), com.google.gson.JsonObject::class.java) ?: return
        val restored = state.getAsJsonArray("items")?.map { flipboard.json.JsonParser.gson().fromJson(it, FeedItem::class.java) }.orEmpty()
        synchronized(items) {
            if (items.isEmpty()) items.addAll(restored)
        }
        nextPageKey = state.get("pageKey")?.takeUnless { it.isJsonNull }?.asString
        eof = state.get("eof")?.asBoolean ?: false
    }

    /** The service whose content the section shows (e.g. a newspaper's), as its pages are laid out for it. */
    val contentService: String? get() = service

    /** The section lists what people did (a profile's likes and flips), shown as the items they point at. */
    fun supportsActivity(): Boolean = isProfile() || isCuratorLikes()

    /** [userId] is the current user's id. */
    fun isCurrentUser(userId: String?): Boolean =
        userId != null && userId == FlipboardManager.instance.currentUser.uid

    /** The user muted [item]'s author or its source: it is left out of the section's pages. */
    fun isItemMuted(item: FeedItem): Boolean {
        val data = FlipboardManager.instance.currentUser.getUserState().state.data ?: return false
        val authorMuted = data.mutedAuthors?.any {
            (it.authorID != null && it.authorID == item.userid) ||
                (it.authorUsername != null && it.authorUsername == item.authorUsername)
        } == true
        val domain = item.sourceDomain
        return authorMuted || (domain != null && data.mutedSourceDomains?.contains(domain) == true)
    }

    /** The server's kind of section is [type] (e.g. "privateProfile", "sharedWithYou"). */
    fun isOfType(type: String): Boolean = feedType == type

    /** A profile the person made private: the page shows that instead of their items. */
    val isPrivateProfileVisible: Boolean get() = isOfType("privateProfile")

    /** A magazine the user was invited to contribute to: the invitation is kept for it on the device. */
    val isInvite: Boolean get() = invites.DiskCache.instance.getInvite(remoteId) != null

    /** Every item the section holds is muted by the user (and it holds some). */
    fun hasOnlyMutedItems(): Boolean = synchronized(items) { items.isNotEmpty() && items.all { isItemMuted(it) } }

    /** What the server says the section shows while it is empty; null for the app's own message. */
    fun getEmptyMessage(): String? = meta.emptyMessage

    /** The metric URLs of the ad that offered this section (fired on follow and unfollow). */
    var adMetricValues: AdMetricValues? = null

    private var pinnedId: String? = null

    /** The id of the item pinned to the top of this section (a magazine), null when none is. */
    val pinnedItemId: String? get() = pinnedId

    fun setPinnedItemId(itemId: String?) {
        pinnedId = itemId
        pinnedItemChanges.onNext(java.util.Optional.ofNullable(itemId))
    }

    fun clearPinnedItemId() {
        setPinnedItemId(null)
    }

    /** The pinned item's id each time it changes (empty: none pinned). */
    private val pinnedItemChanges = io.reactivex.rxjava3.subjects.PublishSubject.create<java.util.Optional<String>>()

    /**
     * Whether the item [itemId] is the pinned one, each time the section's pin changes, for as long
     * as [view] is attached.
     */
    fun observePinnedItem(view: android.view.View, itemId: String?): pb.l_2<Boolean> =
        pinnedItemChanges.map { it.orElse(null) == itemId }.distinctUntilChanged().bind(view)

    /** True when the current user follows this section. */
    val isFollowed: Boolean
        get() = FlipboardManager.instance.currentUser.findSection(remoteId) != null

    /**
     * A feed that gathers items from many sources (a topic, a custom feed, a storyboard): its
     * cover is shown as a package header. Magazines and profiles show a magazine cover.
     */
    fun isAggregator(): Boolean = !isMagazine() && !isProfile()

    /** The server shows this section's cover as a greeting header (e.g. the Today tab). */
    fun usesSectionCover(): Boolean = meta.usesSectionCover

    /**
     * What a section tells its listeners ([addListener]): its update (a fetch of its items) ended
     * (END_UPDATE); a fetch started (IN_PROGRESS with true) or ended, either way (IN_PROGRESS with
     * false); a fetch failed (EXCEPTION with the error, told before the fetch's IN_PROGRESS false).
     */
    enum class SectionMessage { END_UPDATE, IN_PROGRESS, EXCEPTION }

    /** The section holds items (its feed brought some). */
    fun hasItems(): Boolean = synchronized(items) { items.isNotEmpty() }

    /** The user chose this section (e.g. among the first launch's sections). */
    var isSelected: Boolean = false

    private val listeners = java.util.concurrent.CopyOnWriteArrayList<util.ResultObserver<Section, SectionMessage, Any>>()

    fun addListener(listener: util.ResultObserver<Section, SectionMessage, Any>) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: util.ResultObserver<Section, SectionMessage, Any>) {
        listeners.remove(listener)
    }

    /** Tells every listener [message] (with [data], e.g. the error an update ended with). */
    fun notifyListeners(message: SectionMessage, data: Any?) {
        for (listener in listeners) {
            listener.onResult(this, message, data)
        }
    }

    /**
     * The section's own feed info as its feed sent it: its cover item (of type "sectionCover"),
     * whose image stands for the section; null when the feed has none.
     */
    fun getGraphFeedInfo(): FeedItem? = synchronized(items) { items.firstOrNull { it.isSectionCover } }

    /** The section's metadata (id, kind, title, service, image, meta) as JSON, for the debug screens. */
    val rawJson: String
        get() = flipboard.json.JsonParser.toJson(
            linkedMapOf(
                "remoteid" to remoteId,
                "feedType" to feedType,
                "title" to title,
                "service" to service,
                "imageURL" to imageURL,
                "private" to isPrivate,
                "itemCount" to items.size,
                "meta" to meta,
            )
        )

    /** The user made it: their own custom feed, or a magazine they are the author of. */
    fun isUserOwned(): Boolean {
        val user = FlipboardManager.instance.currentUser
        return isCustomFeed() || user.findMagazineByRemoteId(remoteId)?.author?.userid == user.uid
    }

    /**
     * A magazine or a person's profile: its items show the counts of the section's own likes and
     * flips (not the item's global ones), and the reader's like and flip are not offered.
     */
    fun isMagazineOrAuthor(): Boolean = isMagazine() || isProfile()

    /** The current user's own profile. */
    val isOwnProfile: Boolean get() = isProfile() && isCurrentUser(userId)

    /** Another person's profile: the user may report that person. */
    val canReportUser: Boolean get() = isProfile() && !isOwnProfile

    /** A flip of the section into a magazine is not offered: a private section may not be shared. */
    val isFlipIntoHidden: Boolean get() = !canShare()

    /** The user may post a flip (their own item) into the section: a magazine they made or contribute to. */
    fun canCreateFlip(user: User): Boolean = isMagazine() && (isUserOwned() || user.isContributor(this))

    /** The title's drop arrow (the section's menu) is not shown: a search's results or a feed the app makes. */
    val isHeaderArrowHidden: Boolean get() = isSearchFeed || isSynthetic

    /** What changes in this section: its [Meta] (title, logos, ...) is saved as [ChangeEvent.MetaChanged]. */
    val changeEvents = EventBus<ChangeEvent>()

    sealed class ChangeEvent {
        object MetaChanged : ChangeEvent()
    }

    /**
     * Personalizing this section is still experimental (a board grown from a topic): it is offered
     * only with the experimental setting on.
     */
    val isPersonalizationExperimental: Boolean get() = isFollowedFeed

    /** The item density the reader chose for the section's pages; null: automatic. */
    val itemDensity: String? get() = meta.itemDensity

    /** The section has actions of its own on its cover: one the user made, or one they follow. */
    fun hasSectionActions(): Boolean = isUserOwned() || isFollowed

    /** The user's personal feed (For You), made for them from what they follow. */
    val isPersonal: Boolean get() = isForYou()

    /** A section the app makes itself (its remote id begins "synthetic/" or "flipboard/synthetic/"); the server has no feed for it. */
    val isSynthetic: Boolean get() = !isRefreshable

    /** A board the user made on the device that the server does not know yet (it has no board id). */
    val isLocalOnly: Boolean get() = feedType == "board" && boardId == null

    /** The user can't change their sections (a read-only user). */
    fun isReadOnly(): Boolean = FlipboardManager.instance.currentUser.isReadOnly()

    /** A magazine's contributors (links to their profiles), as its feed's cover lists them; null when it lists none. */
    val contributors: List<FeedSectionLink>?
        get() = getGraphFeedInfo()?.sectionLinks?.filter { it.isType("contributor") }

    /**
     * Takes [contributor] off the magazine [magazineTarget] on the server (the owner removing them,
     * or the user leaving): [callback] hears the magazine and the contributor on success, else why
     * not (off the main thread).
     */
    fun removeContributor(magazineTarget: String, contributor: FeedSectionLink, callback: AppStorage.SectionCallback<Map<String, Any>>) {
        val contributorId = contributor.userID ?: ""
        FlipboardManager.instance.userService.service.removeContributor(magazineTarget, contributorId)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .subscribe({ response ->
                if (response.success) {
                    callback.onResult(mapOf("sectionid" to magazineTarget, "contributorid" to contributorId))
                } else {
                    callback.onError(response.errormessage ?: "")
                }
            }, { callback.onError(it.message ?: it.toString()) })
    }

    override fun toString(): String = "Section($remoteId, $title)"

    companion object {
        private fun savedSections(): android.content.SharedPreferences? =
            FlipboardManager.instanceOrNull?.appContext?.getSharedPreferences("sections", android.content.Context.MODE_PRIVATE)

        private fun savedMeta(remoteId: String): Meta? =
            flipboard.json.JsonParser.fromJson(savedSections()?.getString(remoteId, null), Meta::class.java)

        /** How long fetched items are shown again rather than fetched anew ([shouldUseCachedItems]). */
        private const val CACHED_ITEMS_MAX_AGE_MS = 60_000L

        /** [Meta.rootTopic] of a board with no topic at its root. */
        const val NO_ROOT_TOPIC = "no_root_topic-bag_board"

        /** The id of the feed of [service] at the web address [url] (a source's own feed). */
        fun buildServiceKey(url: String, service: String?): String =
            "${service ?: "flipboard"}/source%2F" + Uri.encode(url)

        /** The id of the profile section of a user known by [username] on [service]. */
        fun sectionIdForUsername(username: String, service: String): String =
            "$service/curator%2F" + Uri.encode(username)

        /** The id of the profile section of a user known by [userId] on [service]. */
        fun sectionIdForUserId(userId: String, service: String): String = "$service/user/$userId"

        /** The profile section of the user known by [userId] on [service]. */
        @JvmStatic
        fun sectionForUser(userId: String, service: String): Section =
            Section(sectionIdForUserId(userId, service), "profile", null, service)

        /** What happens to sections (a membership change, ...), heard by the views that show them. */
        @JvmField
        val eventBus = EventBus<SectionEvent>()

        /** Two remote ids name the same section, with or without the signed-in "auth/" prefix. */
        @JvmStatic
        fun remoteIdsMatch(first: String?, second: String?): Boolean =
            first != null && second != null && first.removePrefix("auth/") == second.removePrefix("auth/")
    }

    /**
     * A step in loading a section's feed, posted on [stateEvents]. An update goes [Loading] (with
     * [LoadStarted] and one [ItemAdded] per item for the pages that list items as they come), then
     * [Finished] and [LoadFinished] or, on failure, [Error] and [LoadError]; [Unchanged] when the
     * server had nothing new. [isTerminal]: the event closes the item stream of one load.
     */
    sealed class SectionLoadState {
        open val isTerminal: Boolean get() = false

        /** An update of the section began (the spinner shows). */
        object Loading : SectionLoadState()

        /** The update ended and the section's items are the fetched ones. */
        object Finished : SectionLoadState()

        /** The update failed with [throwable] (null when the failure had no exception). */
        class Error(val throwable: Throwable?) : SectionLoadState()

        /** The section is being fetched again from its start (pulled to refresh). */
        object Refreshing : SectionLoadState()

        /** The items of a load begin to arrive; [isLoadMore]: appended after those shown. */
        class LoadStarted(private val loadMore: Boolean) : SectionLoadState() {
            fun isLoadMore(): Boolean = loadMore
        }

        /** One more item of the current load. */
        class ItemAdded(private val item: FeedItem) : SectionLoadState() {
            fun getItem(): FeedItem = item
        }

        /** The last item of the load has come; [isLoadMore]: the load appended a page after those shown. */
        class LoadFinished(private val loadMore: Boolean = false) : SectionLoadState() {
            override val isTerminal: Boolean get() = true
            fun isLoadMore(): Boolean = loadMore
        }

        /** The load stopped without items (nothing could be read). */
        object LoadFailed : SectionLoadState() {
            override val isTerminal: Boolean get() = true
        }

        /** The load failed with [error] (shown to the user by the page). */
        class LoadError(private val error: Throwable) : SectionLoadState() {
            override val isTerminal: Boolean get() = true
            fun getError(): Throwable = error
        }

        /** The section's own data (title, metadata) changed. */
        object SectionChanged : SectionLoadState()

        /** The section stands for a link to [target], which is opened in its place. */
        class OpenLink(val target: FeedSectionLink) : SectionLoadState()

        /** The server had nothing newer than what the section holds. */
        object Unchanged : SectionLoadState() {
            override val isTerminal: Boolean get() = true
        }
    }

    /** Something that happened to a section, posted on [eventBus]. */
    sealed class SectionEvent(val section: Section) {
        /** The user joined or left the community group [section] ([Meta.isMember] has the new state). */
        class MemberChanged(section: Section) : SectionEvent(section)
        /** The user's state about the section changed (e.g. its person was blocked or unblocked). */
        class UserStateChanged(section: Section) : SectionEvent(section)
    }

    /** A community group: a section the user joins to take part (its metadata names the join target). */
    fun isGroup(): Boolean = meta.joinTarget != null

    /** Both name the same section (by remote id, with or without the "auth/" prefix). */
    fun isSameSection(other: Section): Boolean = remoteIdsMatch(remoteId, other.remoteId)

    class Meta {
        var sourceURL: String? = null
        var authorDescription: String? = null
        var isMember: Boolean = false
        var numbered: Boolean = false
        var dynamicFeed: Boolean = false
        var magazineTarget: String? = null
        /** A magazine's author's name. */
        var authorDisplayName: String? = null
        /** The customise sheet offers the server's preselected topics picked already. */
        var preselectTopics: Boolean = false
        /** For a community group: the target the join and leave calls name it by. */
        var joinTarget: String? = null
        var usesSectionCover: Boolean = false
        /** The message the section shows while it has no items, when the server sends one. */
        var emptyMessage: String? = null
        /** For a board: the remote id of the topic it was grown from. */
        var rootTopic: String? = null
        /** A federated magazine's handle in the fediverse (e.g. "@backyard@example.social"). */
        var magazineFederatedName: String? = null
        /** The section's tiles show a video icon: a section of videos, whose videos play in it. */
        var videoIcon: Boolean = false
        /** How ads are placed in this section: its ad unit (for the ad server), when it has ads. */
        var adHints: flipboard.model.AdHints? = null
        /** For a profile: the link to the person (their picture, user name, description, verification). */
        var profileSectionLink: FeedSectionLink? = null
        /** For a profile: the person is on the fediverse (their handle is a fediverse address). */
        var isProfileFederated: Boolean = false
        /** Why the section's items are in it, when the server gives one reason for all. */
        var reasonSimple: FeedItem? = null
        /** The section's items show no attribution row. */
        var attributionHidden: Boolean = false
        /** The section's counts (followers, items...), as the server gave them. */
        var metrics: List<flipboard.model.Metric>? = null
        /** The section may be shared (its action row shows). */
        var canShare: Boolean = false
        /** What the server says the section is about. */
        var description: String? = null
        /** The author's picture (a magazine's, a profile's). */
        var authorImage: flipboard.model.Image? = null
        /** The sponsor of a sponsored section (its name and picture), when it is one. */
        var sponsoredAuthor: FeedItem? = null
        /** For a profile: its person's user name. */
        val authorUsername: String? get() = profileSectionLink?.username
        /** For a profile: the current user blocked its person. */
        var isBlocked: Boolean = false
        /** The section's masthead logo on a light and a dark background, and its avatar. */
        var mastheadLogoLight: flipboard.model.Image? = null
        var mastheadLogoDark: flipboard.model.Image? = null
        var mastHeadAvatarLight: flipboard.model.Image? = null
        /** When the follow-discovery list (topics to follow) was last shown in this section (ms since the epoch). */
        var lastShownFollowDiscoveryTimeMillis: Long = 0
        /** How many items the reader wants on the section's flipped pages (see SettingsDensityActivity); null: automatic. */
        var itemDensity: String? = null
    }
}
