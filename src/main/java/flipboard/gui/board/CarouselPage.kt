/*
 * Home carousel pages: a section page holding its section and a view attached after creation, or a
 * creator page. index is mutable so getItemPosition can renumber pages.
 */
package flipboard.gui.board

import flipboard.service.Section
import ads.reporting.ScrollToTopUndoable

sealed class CarouselPage(var index: Int) {

    class SectionCarouselPage(index: Int, val section: Section) : CarouselPage(index) {
        var sectionView: ScrollToTopUndoable? = null

        override fun toString() = "${section.title} : ${section.remoteId}"
    }

    class CreatorCarouselPage(index: Int) : CarouselPage(index) {

        override fun toString() = "CREATOR"
    }
}
