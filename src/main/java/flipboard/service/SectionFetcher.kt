package flipboard.service

import flipboard.model.FeedItemStream
import io.reactivex.rxjava3.core.Observer
import rxutil.NoOpObserver
import rxutil.subscribeOnIo

/**
 * Fetches [section]'s feed afresh from the server (see [fetchSections]).
 */
fun fetchSection(section: Section, force: Boolean, loadMore: Boolean) {
    fetchSections(listOf(section), force, loadMore, 0)
}

/**
 * Fetches the feeds of [sections] from the server in one request. Each section gets the items the
 * server sent for it: in place of those it held, or after them when [loadMore]. [force] asks the
 * server for fresh items rather than its cached ones (the request always does); [limit] caps the
 * items kept per section (0: no cap). [resultObserver] hears the server's answer and the end, or
 * the error.
 */
fun fetchSections(
    sections: List<Section>,
    force: Boolean,
    loadMore: Boolean,
    limit: Int,
    resultObserver: Observer<FeedItemStream> = NoOpObserver(),
) {
    FlipboardManager.instance.flapClient.service
        .updateFeedNoStream(sections.joinToString(",") { it.remoteId })
        .subscribeOnIo()
        .doOnNext { response ->
            val items = response.stream.orEmpty()
            for (section in sections) {
                val sectionItems = items.filter { section.matchesRemoteId(it.sectionID) }
                    .let { if (limit > 0) it.take(limit) else it }
                synchronized(section.items) {
                    if (!loadMore) {
                        section.items.clear()
                    }
                    section.items.addAll(sectionItems)
                }
            }
        }
        .subscribe(resultObserver)
}
