package grid

import flipboard.model.TocSection
import flipboard.model.Magazine as MagazineModel

/** A tile of the profile's magazine grid. */
sealed class MagazineGridItem {
    /** The tile that makes a new magazine. */
    object Create : MagazineGridItem()

    /** Shown when there is nothing in the grid. */
    object Empty : MagazineGridItem()

    /** One of the user's own or contributed magazines. */
    class Magazine(val magazine: MagazineModel) : MagazineGridItem()

    /** One of the user's custom feeds (a board of their own). */
    class Section(val section: TocSection) : MagazineGridItem()
}
