package flipboard.service

import flipboard.util.EventBus
import com.google.gson.JsonObject
import flipboard.io.FlipNetwork
import flipboard.json.JsonParser
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.Subject

/**
 * What the user does to whole sections (as opposed to items): following what a section gathers.
 */
object SectionActions {

    /** The core actions the user does ([CoreAction]), for whoever reacts to them. */
    val coreActions = EventBus<CoreAction>()

    /** Tells everyone listening to [coreActions] that [action] happened. */
    fun post(action: CoreAction) {
        coreActions.post(action)
    }

    /**
     * Follows ([isSubscribing]) or unfollows the sections [ridsToSubscribe] (remote ids) as part of
     * [section] (e.g. the topics the user picked, as part of their cover stories): each one is
     * added to, or removed from, the current user's sections, and the user's listeners are told
     * once at the end; the followed ones join the server's list of the user's sections (the home
     * carousel) in one call. [flipmagOpen] says whether the change comes from the magazine being open.
     */
    fun updateSubscription(
        section: Section,
        isSubscribing: Boolean,
        flipmagOpen: Boolean,
        ridsToSubscribe: List<String>,
    ) {
        val user = FlipboardManager.instance.currentUser
        if (isSubscribing) {
            val changed = ridsToSubscribe.map { Section(it) }
            changed.forEach { user.addSection(it, -1, true, false, section.remoteId, null, null) }
            FlipNetwork.addFavorites(changed, section.remoteId).subscribe({ }, { })
        } else {
            synchronized(user.sections) {
                user.sections.removeAll { s -> ridsToSubscribe.any { s.matchesRemoteId(it) } }
            }
        }
        user.eventBus.post(User.Message.SECTIONS_CHANGED)
    }
    /**
     * Fetches the newest items of [sections] from the server (at most [limit] each; -1: as many
     * as the server sends; 0: only the feed's metadata, the items are left as they are), one
     * request a section, in the background. A section fetched in the last minute is skipped unless
     * [force]. Each section's items are replaced, its [Section.sidebarGroups] taken from the feed's
     * metadata, its [Section.lastUpdated] set and [Section.isRefreshing] true meanwhile; the screens
     * hear a [SectionLoadingEvent] as each starts and ends, and the section's
     * [Section.stateEvents] tell each step. [isPrefetch]: loaded ahead of being shown (no
     * difference in what is fetched). [resultSubject] gets the sections once all are done (those
     * that failed keep their items). Returns whether any section is being fetched.
     */
    @JvmOverloads
    fun updateSections(
        sections: Collection<Section>,
        force: Boolean,
        isPrefetch: Boolean,
        limit: Int = -1,
        resultSubject: Subject<List<Section>>? = null,
    ): Boolean {
        val user = FlipboardManager.instance.currentUser
        val now = System.currentTimeMillis()
        val toLoad = sections.filter { force || now - it.lastUpdated > MIN_RELOAD_INTERVAL_MS }
        Observable.fromIterable(toLoad)
            .concatMapSingle { section ->
                section.isRefreshing = true
                section.notifyListeners(Section.SectionMessage.IN_PROGRESS, true)
                User.globalEventBus.post(SectionLoadingEvent(user))
                section.postState(Section.SectionLoadState.Loading)
                FlipboardManager.instance.flapClient.getApiService().getUpdatedFeed(section.remoteId)
                    .firstOrError()
                    .map { body -> readFeed(body.use { it.source().readUtf8() }, limit) }
                    .doOnSuccess { feed ->
                        feed.sidebarGroups?.let { section.sidebarGroups = it }
                        if (limit != 0) {
                            synchronized(section.items) {
                                section.items.clear()
                                section.items.addAll(feed.items)
                                section.items.forEachIndexed { index, item -> item.positionInFeed = index }
                            }
                            section.nextPageKey = feed.pageKey
                            section.eof = feed.pageKey == null
                        }
                        val changed = feed.applyTo(section)
                        section.lastUpdated = System.currentTimeMillis()
                        // The steps are told on the main thread, so a screen that starts this fetch
                        // and then subscribes (the flipped pages) hears all of them.
                        FlipboardManager.instance.postOnMainThread {
                            // A metadata-only fetch tells its change too, or the full fetch after it
                            // would find nothing changed and the screen keep its old title.
                            if (changed) section.postState(Section.SectionLoadState.SectionChanged)
                            if (limit != 0) {
                                section.postState(Section.SectionLoadState.LoadStarted(false))
                                feed.items.forEach { section.postState(Section.SectionLoadState.ItemAdded(it)) }
                                section.postState(Section.SectionLoadState.LoadFinished())
                            }
                            section.postState(Section.SectionLoadState.Finished)
                        }
                    }
                    .map { section }
                    .onErrorReturn { error ->
                        Logger.defaultLogger.warn("section ${section.remoteId} not loaded${if (isPrefetch) " (prefetch)" else ""}: $error")
                        FlipboardManager.instance.postOnMainThread {
                            section.postState(Section.SectionLoadState.Error(error))
                            section.postState(Section.SectionLoadState.LoadError(error))
                        }
                        section.notifyListeners(Section.SectionMessage.EXCEPTION, error)
                        section
                    }
                    .doFinally {
                        section.isRefreshing = false
                        section.notifyListeners(Section.SectionMessage.IN_PROGRESS, false)
                        User.globalEventBus.post(SectionLoadingEvent(user))
                    }
            }
            .toList()
            .subscribeOn(Schedulers.io())
            .subscribe({ loaded -> resultSubject?.onNext(loaded) }, { resultSubject?.onError(it) })
        return toLoad.isNotEmpty()
    }

    /**
     * Fetches [sections] ([updateSections]) for [observer], which becomes a listener of each of
     * them: it hears each fetch start and end ([Section.SectionMessage.IN_PROGRESS] true, then
     * false) and fail ([Section.SectionMessage.EXCEPTION], with the error). [remoteIds] are the
     * remote ids of all the user's sections, which the feeds made from them (the cover stories)
     * draw on: those missing from the server's list of the user's sections are added to it
     * before the fetch. [params] are the request's extra parameters ("nav_from": where the
     * sections came from).
     */
    fun updateSections(
        sections: Collection<Section>,
        force: Boolean,
        isPrefetch: Boolean,
        limit: Int,
        remoteIds: List<String>,
        params: Map<String, String>,
        observer: util.ResultObserver<Section, Section.SectionMessage, Any>,
    ) {
        sections.forEach { it.addListener(observer) }
        val fetch = { updateSections(sections, force, isPrefetch, limit) }
        val known = FlipNetwork.currentModelPages()
        val missing = remoteIds.distinct().filterNot { it == User.COVER_STORIES_REMOTE_ID || it in known }
        if (missing.isEmpty()) {
            fetch()
        } else {
            FlipNetwork.addFavorites(missing.map { Section(it) }, params["nav_from"].orEmpty())
                .subscribe({ fetch() }, { fetch() })
        }
    }

    /**
     * Fetches [section]'s feed again (pulled to refresh), unless it is not [refreshable]; [force]
     * fetches it even when it was fetched in the last minute. Returns whether a fetch started (its
     * end is told on [Section.stateEvents]); false: nothing will be told.
     */
    fun updateFeed(section: Section, force: Boolean, refreshable: Boolean): Boolean =
        refreshable && updateSections(listOf(section), force, isPrefetch = false)

    /**
     * Fetches [sections] ([updateSections]; [limit] 0: their metadata only, e.g. a topic's
     * subsection tabs) for the screen [activity], unless they are not [refreshable]. When nothing
     * needs fetching (all were fetched in the last minute), [updateSubject] gets the sections as
     * they are at once and true is returned: the screen uses what the sections already hold.
     * Otherwise [updateSubject] gets them once fetched (unless [activity] is finishing by then)
     * and false is returned. [updateSubject] completes after it got them.
     */
    fun updateFeeds(
        sections: List<Section>,
        force: Boolean,
        refreshable: Boolean,
        limit: Int,
        updateSubject: Subject<List<Section>>,
        activity: android.app.Activity? = null,
    ): Boolean {
        if (!refreshable) {
            updateSubject.onComplete()
            return false
        }
        val now = System.currentTimeMillis()
        if (!force && sections.all { now - it.lastUpdated <= MIN_RELOAD_INTERVAL_MS }) {
            updateSubject.onNext(sections)
            updateSubject.onComplete()
            return true
        }
        val fetched = io.reactivex.rxjava3.subjects.PublishSubject.create<List<Section>>()
        fetched.subscribe({ loaded ->
            if (activity?.isFinishing != true) updateSubject.onNext(loaded)
            updateSubject.onComplete()
        }, { updateSubject.onError(it) })
        updateSections(sections, force, isPrefetch = false, limit = limit, resultSubject = fetched)
        return false
    }

    /** The same as [updateSections], under the name the table of contents calls it by. */
    fun loadSections(sections: Collection<Section>, force: Boolean, isPrefetch: Boolean, limit: Int) =
        updateSections(sections, force, isPrefetch, limit)

    /**
     * What one fetch of a feed brought: its items, the groups its metadata sent (null: none) and
     * the key of its next page (null: none).
     */
    internal class FetchedFeed(val items: List<FeedItem>, val sidebarGroups: List<SidebarGroup>?, val pageKey: String? = null) {
        /** What the feed's metadata said of the section: its title, its kind and whether it may be shared (null: not said). */
        var title: String? = null
        var feedType: String? = null
        var canShare: Boolean? = null
        /** A magazine's target, which its settings and flips name it by. */
        var magazineTarget: String? = null
        /** For a community group: its join target, whether the user is a member, its description. */
        var joinTarget: String? = null
        var isMember: Boolean? = null
        var authorDescription: String? = null

        /** Gives [section] the title, kind, share setting, magazine target and group details the metadata sent; true when any changed. */
        fun applyTo(section: Section): Boolean {
            var changed = false
            title?.takeIf { it != section.title }?.let { section.title = it; changed = true }
            feedType?.takeIf { it != section.feedType }?.let { section.feedType = it; changed = true }
            canShare?.takeIf { it != section.meta.canShare }?.let { section.meta.canShare = it; changed = true }
            magazineTarget?.takeIf { it != section.meta.magazineTarget }?.let { section.meta.magazineTarget = it; changed = true }
            joinTarget?.takeIf { it != section.meta.joinTarget }?.let { section.meta.joinTarget = it; changed = true }
            isMember?.takeIf { it != section.meta.isMember }?.let { section.meta.isMember = it; changed = true }
            authorDescription?.takeIf { it != section.meta.authorDescription }?.let { section.meta.authorDescription = it; changed = true }
            return changed
        }
    }

    /**
     * The feed's items, one JSON value after another (at most [limit]; -1: all); the metadata
     * values are not items, but their "sidebarGroups" are kept.
     */
    internal fun readFeed(json: String, limit: Int): FetchedFeed {
        val items = ArrayList<FeedItem>()
        var sidebarGroups: List<SidebarGroup>? = null
        var pageKey: String? = null
        var metadata: JsonObject? = null
        JsonParser.fromJsonStreaming(json, JsonObject::class.java).use { values ->
            for (value in values) {
                if (value.get("type")?.asString == "metadata") {
                    metadata = value
                    value.get("pageKey")?.takeUnless { it.isJsonNull }?.let { pageKey = it.asString }
                    value.get("sidebarGroups")?.takeIf { it.isJsonArray }?.let { groups ->
                        sidebarGroups = groups.asJsonArray.map { JsonParser.gson().fromJson(it, SidebarGroup::class.java) }
                    }
                    continue
                }
                if (limit in 0..items.size) continue
                items += JsonParser.gson().fromJson(value, FeedItem::class.java)
            }
        }
        return FetchedFeed(items, sidebarGroups, pageKey).apply {
            metadata?.let { meta ->
                fun text(name: String) = meta.get(name)?.takeUnless { it.isJsonNull }?.asString
                title = text("title")
                feedType = text("feedType")
                canShare = meta.get("canShare")?.takeUnless { it.isJsonNull }?.asBoolean
                magazineTarget = text("magazineTarget")
                joinTarget = text("joinTarget")
                isMember = meta.get("isMember")?.takeUnless { it.isJsonNull }?.asBoolean
                authorDescription = text("authorDescription")
            }
        }
    }

    private const val MIN_RELOAD_INTERVAL_MS = 60_000L
}
