package flipboard.service

import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Fetches [section]'s newest items ([SectionActions.updateSections]; [force]: even when fetched
 * in the last minute, [isPrefetch]: ahead of being shown) and tells the section's listeners
 * [Section.SectionMessage.END_UPDATE] once the fetch ended, whether it brought items or failed.
 */
fun loadSection(section: Section, force: Boolean, isPrefetch: Boolean) {
    val done = PublishSubject.create<List<Section>>()
    done.subscribe(
        { section.notifyListeners(Section.SectionMessage.END_UPDATE, null) },
        { section.notifyListeners(Section.SectionMessage.END_UPDATE, it) },
    )
    SectionActions.updateSections(listOf(section), force, isPrefetch, -1, done)
}
