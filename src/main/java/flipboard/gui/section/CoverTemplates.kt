package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area

/**
 * The templates of a section's cover page in the home carousel: its first item alone, three
 * items (one large above two), or a story beside a disco module (a carousel of the section's
 * groups) below it.
 */
object CoverTemplates {
    val singleItem = SectionPageTemplate(
        name = "coverSingleItem",
        description = "The section's cover: one item",
        types = listOf("cover"),
        portraitAreas = listOf(Area(0f, 0f, 1f, 1f, fullBleedPortrait = true)),
        allowOverlayLogo = true,
    )

    val threeItems = SectionPageTemplate(
        name = "coverThreeItems",
        description = "The section's cover: a large item above two side by side",
        types = listOf("cover"),
        portraitAreas = listOf(
            Area(0f, 0f, 1f, 0.6f, fullBleedPortrait = true),
            Area(0f, 0.6f, 0.5f, 0.4f),
            Area(0.5f, 0.6f, 0.5f, 0.4f),
        ),
        landscapeAreas = listOf(
            Area(0f, 0f, 0.6f, 1f, fullBleedPortrait = true),
            Area(0.6f, 0f, 0.4f, 0.5f),
            Area(0.6f, 0.5f, 0.4f, 0.5f),
        ),
        allowOverlayLogo = true,
    )

    private val discoModTemplate = SectionPageTemplate(
        name = "coverDiscoMod",
        description = "The section's cover: an item above a disco module",
        types = listOf("cover"),
        portraitAreas = listOf(
            Area(0f, 0f, 1f, 0.55f, fullBleedPortrait = true),
            Area(0f, 0.55f, 1f, 0.45f),
        ),
        landscapeAreas = listOf(
            Area(0f, 0f, 0.55f, 1f, fullBleedPortrait = true),
            Area(0.55f, 0f, 0.45f, 1f),
        ),
        allowOverlayLogo = true,
    )

    /** The cover of a story and a disco module. */
    fun discoMod(): SectionPageTemplate = discoModTemplate

    /** Every cover template, to find one by name when a page is restored. */
    val all: List<SectionPageTemplate> get() = listOf(singleItem, threeItems, discoModTemplate)
}
