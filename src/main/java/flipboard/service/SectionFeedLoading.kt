package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.toValidItem
import io.reactivex.rxjava3.schedulers.Schedulers

/** How many items a page fetched after the first asks for. */
private const val MORE_PAGE_SIZE = 30

/**
 * Fetches [section]'s newest items ([SectionActions.updateFeed]); each step is told on its
 * [Section.stateEvents]. When the section was fetched in the last minute (and not [force]d), the
 * items it holds are told again instead, as one load, once the caller has subscribed.
 * [inHomeCarousel]: the section is a page of the home carousel (fetched the same way).
 */
fun fetchNew(section: Section, inHomeCarousel: Boolean, force: Boolean) {
    if (section.isRefreshing) return
    if (!SectionActions.updateFeed(section, force, section.isRefreshable)) {
        FlipboardManager.instance.postOnMainThread {
            section.postState(Section.SectionLoadState.LoadStarted(false))
            synchronized(section.items) { section.items.toList() }.forEach {
                section.postState(Section.SectionLoadState.ItemAdded(it))
            }
            section.postState(Section.SectionLoadState.LoadFinished(false))
        }
    }
}

/**
 * Fetches the page of [section]'s feed after those it holds, when the server has one
 * ([Section.canFetchMore]) and no fetch is running: its items are added after the others and told
 * on [Section.stateEvents] as a load of more ([Section.SectionLoadState.LoadStarted] with
 * loadMore). An item already held is not added again. [force] asks the server not to use its cache.
 */
fun fetchMore(section: Section, force: Boolean) {
    val pageKey = section.nextPageKey
    if (pageKey == null || section.eof || section.isRefreshing) return
    section.isRefreshing = true
    section.postState(Section.SectionLoadState.LoadStarted(true))
    FlipboardManager.instance.flapClient.getApiService()
        .updateFeedPage(section.remoteId, MORE_PAGE_SIZE, pageKey, force)
        .firstOrError()
        .map { body -> SectionActions.readFeed(body.use { it.source().readUtf8() }, -1) }
        .subscribeOn(Schedulers.io())
        .doFinally { section.isRefreshing = false }
        .subscribe({ feed ->
            val added = synchronized(section.items) {
                val known = section.items.mapNotNullTo(HashSet()) { it.id }
                feed.items.filter { it.id == null || it.id !in known }.also { added ->
                    added.forEachIndexed { index, item -> item.positionInFeed = section.items.size + index }
                    section.items.addAll(added)
                }
            }
            section.nextPageKey = feed.pageKey
            section.eof = feed.pageKey == null
            section.lastUpdated = System.currentTimeMillis()
            added.forEach { section.postState(Section.SectionLoadState.ItemAdded(it)) }
            section.postState(Section.SectionLoadState.LoadFinished(true))
        }, { error ->
            section.postState(Section.SectionLoadState.LoadError(error))
        })
}

/** [item] can be shown: it reads as one of the kinds of item the app displays. */
fun isValidItem(item: FeedItem): Boolean = item.toValidItem() != null

/**
 * The ad item [item] takes a page of [section] of its own: the section keeps it beside its items
 * ([Section.adSlotItems]), so the page's item is found again by its id after the screen is
 * restored, without it counting among the section's own items.
 */
fun reserveAdSlot(section: Section, item: FeedItem) {
    synchronized(section.adSlotItems) {
        if (section.adSlotItems.none { it === item }) {
            section.adSlotItems.add(item)
        }
    }
}
