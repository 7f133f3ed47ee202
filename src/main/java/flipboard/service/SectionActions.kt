package flipboard.service

import flipboard.util.EventBus
import com.google.gson.JsonObject
import flipboard.json.JsonParser
import flipboard.model.FeedItem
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
     * once at the end. [flipmagOpen] says whether the change comes from the magazine being open.
     */
    fun updateSubscription(
        section: Section,
        isSubscribing: Boolean,
        flipmagOpen: Boolean,
        ridsToSubscribe: List<String>,
    ) {
        val user = FlipboardManager.instance.currentUser
        if (isSubscribing) {
            ridsToSubscribe.forEach { rid ->
                user.addSection(Section(rid), -1, true, false, section.remoteId, null, null)
            }
        } else {
            synchronized(user.sections) {
                user.sections.removeAll { s -> ridsToSubscribe.any { s.matchesRemoteId(it) } }
            }
        }
        user.eventBus.post(User.Message.SECTIONS_CHANGED)
    }
    /**
     * Fetches the newest items of [sections] from the server (at most [limit] each; -1: as many
     * as the server sends), one request a section, in the background. A section fetched in the
     * last minute is skipped unless [force]. Each section's items are replaced, its [Section.lastUpdated]
     * set and [Section.isRefreshing] true meanwhile; the screens hear a [SectionLoadingEvent] as
     * each starts and ends. [isPrefetch]: loaded ahead of being shown (no difference in what is
     * fetched). [resultSubject] gets the sections once all are done (those that failed keep their
     * items).
     */
    @JvmOverloads
    fun updateSections(
        sections: Collection<Section>,
        force: Boolean,
        isPrefetch: Boolean,
        limit: Int = -1,
        resultSubject: Subject<List<Section>>? = null,
    ) {
        val user = FlipboardManager.instance.currentUser
        val now = System.currentTimeMillis()
        val toLoad = sections.filter { force || now - it.lastUpdated > MIN_RELOAD_INTERVAL_MS }
        Observable.fromIterable(toLoad)
            .concatMapSingle { section ->
                section.isRefreshing = true
                User.globalEventBus.post(SectionLoadingEvent(user))
                FlipboardManager.instance.flapClient.getApiService().getUpdatedFeed(section.remoteId)
                    .firstOrError()
                    .map { body -> readItems(body.use { it.source().readUtf8() }, limit) }
                    .doOnSuccess { items ->
                        synchronized(section.items) {
                            section.items.clear()
                            section.items.addAll(items)
                        }
                        section.lastUpdated = System.currentTimeMillis()
                    }
                    .map { section }
                    .onErrorReturn { error ->
                        Logger.defaultLogger.warn("section ${section.remoteId} not loaded${if (isPrefetch) " (prefetch)" else ""}: $error")
                        section
                    }
                    .doFinally {
                        section.isRefreshing = false
                        User.globalEventBus.post(SectionLoadingEvent(user))
                    }
            }
            .toList()
            .subscribeOn(Schedulers.io())
            .subscribe({ loaded -> resultSubject?.onNext(loaded) }, { resultSubject?.onError(it) })
    }

    /** The same as [updateSections], under the name the table of contents calls it by. */
    fun loadSections(sections: Collection<Section>, force: Boolean, isPrefetch: Boolean, limit: Int) =
        updateSections(sections, force, isPrefetch, limit)

    /** The feed's items, one JSON value after another; the metadata values are skipped. */
    private fun readItems(json: String, limit: Int): List<FeedItem> {
        val items = ArrayList<FeedItem>()
        JsonParser.fromJsonStreaming(json, JsonObject::class.java).use { values ->
            for (value in values) {
                if (limit in 0..items.size) break
                if (value.get("type")?.asString == "metadata") continue
                items += JsonParser.gson().fromJson(value, FeedItem::class.java)
            }
        }
        return items
    }

    private const val MIN_RELOAD_INTERVAL_MS = 60_000L
}
