package app.tvhome

import com.flipboard.data.models.ValidSectionLink

/** A row of up to three category tiles (the premium content guide's sections). */
class SectionGridItem(val sectionLinks: List<ValidSectionLink>) :
    HomeItem(HomeAdapter.Companion.ViewType.SECTION_GRID_ROW)

/** A row of up to four publisher tiles. */
class PublisherRowItem(val sectionLinks: List<ValidSectionLink>) :
    HomeItem(HomeAdapter.Companion.ViewType.PUBLISHER_GRID_ROW)

/** One section as a row: its avatar, title and follow button. */
class SectionRowItem(val sectionLink: ValidSectionLink) :
    HomeItem(HomeAdapter.Companion.ViewType.SECTION_ROW)
