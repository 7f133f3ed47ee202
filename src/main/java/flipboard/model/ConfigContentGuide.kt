package flipboard.model

import flipboard.json.ImageLoader

/** The content guide: its folders (groups) of sections to explore. */
class ConfigContentGuide : ImageLoader() {
    var sections: List<ConfigFolder>? = null

    /** The editions of the guide the reader can choose from (the edition settings list them). */
    var editions: List<ConfigEdition>? = null
}

/**
 * One folder (group) of the content guide: a tab of the explore page ("new", "tv", "premium", ...)
 * with its [sections]. The server's guide and a section's guide list these.
 */
class ConfigFolder : ImageLoader(), ContentDrawerListItem {
    var title: String = ""
    var remoteid: String? = null
    var groupid: String = ""
    var sections: MutableList<ConfigSection> = ArrayList()

    fun isGroup(id: String): Boolean = groupid == id

    override val itemType: Int get() = ContentDrawerListItem.TYPE_FOLDER

    @Suppress("UNCHECKED_CAST")
    override val children: MutableList<ContentDrawerListItem>?
        get() = sections as MutableList<ContentDrawerListItem>
}

/**
 * One section of a content guide folder: its [remoteid] and [title], the [subhead] it is listed
 * under, and, for a picture tile, its [brick].
 */
class ConfigSection : ImageLoader(), ContentDrawerListItem {
    var title: String? = null
    var remoteid: String? = null
    var description: String? = null
    var imageURL: String? = null
    var subhead: String? = null
    var brick: Brick? = null

    /** True when the section is listed under [groupSubhead] (no subhead counts as the "" group). */
    fun isInSubheadGroup(groupSubhead: String?): Boolean = (subhead ?: "") == groupSubhead

    override val itemType: Int get() = ContentDrawerListItem.TYPE_SECTION
}

/** A section's picture tile: [perRow] tiles share a row; [section] is the section a tile joined into a row opens. */
open class Brick : ImageLoader() {
    var imageURL: String? = null
    var width: Int = 0
    var height: Int = 0
    var perRow: Int = 1
    @Transient
    var section: ConfigSection? = null
}

/** Two tiles in one row: the section's own [brick] and the next section's [childBrick]. */
class DualBrick : Brick() {
    var brick: Brick? = null
    var childBrick: Brick? = null
}

/** Three tiles in one row: the section's own [brick], then [secondColumn] and [thirdColumn] of the sections after it. */
class TripleBrick : Brick() {
    var brick: Brick? = null
    var secondColumn: Brick? = null
    var thirdColumn: Brick? = null
}

/** A row of spotlight tiles that scrolls sideways, atop the explore page's "new" tab. */
class CarouselCard : ContentDrawerListItem {
    var sections: List<ConfigSection> = emptyList()

    override val itemType: Int get() = ContentDrawerListItem.TYPE_CAROUSEL
}

/** A header over a run of the list's sections: its [title] and, when there is one, [subtitle]. */
open class ContentDrawerListItemHeader(val title: String?, val subtitle: String?) : ContentDrawerListItem {
    override val itemType: Int get() = ContentDrawerListItem.TYPE_HEADER
}

/** The explore page's top header, with the switch to another edition's guide. */
class ContentDrawerListItemHeaderWithGuideSwitcher(val guideSwitch: GuideSwitch) : ContentDrawerListItemHeader(null, null) {
    override val itemType: Int get() = ContentDrawerListItem.TYPE_HEADER_WITH_GUIDE_SWITCHER
}

/** The guide switcher's state: the editions to pick from and the one shown now (both from the edition settings). */
class GuideSwitch {
    val editions: List<ConfigEdition> get() = flipboard.service.EditionManager.editions.getAll()
    val current: ConfigEdition? get() = flipboard.service.EditionManager.getCurrentEdition()
}
