/*
 * Declares the fixed set of page layouts a section's pages can use, each a SectionPageTemplate
 * with its areas for portrait and, for some, a second set for landscape. Each area's four numbers
 * are fractions of the page, and the areas of one layout fit together to cover it. `all` holds all
 * nine templates, and `scored` holds only the first five. The numbered layouts compute their areas
 * from the item's index rather than listing them.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area

/**
 * The page templates a section's flipped pages are laid out with. [single] (one item a page) is
 * the default; [hero], [threeUpCover], [fourUpGrid] and [equalStack] share a page among several
 * items; [numbered] and [numberedLarge] list a numbered section's items; [promotedStoryboard] and
 * [videoGroup] give a storyboard or a video group a page of their own.
 */
object GroupStyle {
    /**
     * One area covering the whole page; only this template and hero set allowOverlayLogo.
     */
    val single = SectionPageTemplate(
        name = "single",
        description = "One item filling the page",
        types = listOf("single"),
        portraitAreas = listOf(Area(0f, 0f, 1f, 1f, fullBleedPortrait = true)),
        allowOverlayLogo = true,
    )

    /**
     * The portrait top area ends at 0.6, where two half-width areas start and take the remaining
     * 0.4. The landscape set turns this sideways: a 0.6-wide left area beside a 0.4-wide column
     * split at 0.5.
     */
    val hero = SectionPageTemplate(
        name = "hero",
        description = "A large item on top, two below it side by side",
        types = listOf("hero", "image"),
        maxFrequency = 0.5f,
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

    /**
     * The portrait rows add up to the whole page: 0.55 + 0.225 + 0.225 = 1, so the rail areas
     * start at 0.55 and 0.775.
     */
    val threeUpCover = SectionPageTemplate(
        name = "threeUpCover",
        description = "A featured item with a rail of two below it",
        types = listOf("cover", "text"),
        maxFrequency = 0.34f,
        portraitAreas = listOf(
            Area(0f, 0f, 1f, 0.55f, fullBleedPortrait = true),
            Area(0f, 0.55f, 1f, 0.225f),
            Area(0f, 0.775f, 1f, 0.225f),
        ),
        landscapeAreas = listOf(
            Area(0f, 0f, 0.65f, 1f, fullBleedPortrait = true),
            Area(0.65f, 0f, 0.35f, 0.5f),
            Area(0.65f, 0.5f, 0.35f, 0.5f),
        ),
    )

    /**
     * Gives no landscapeAreas, so landscape gets whatever SectionPageTemplate uses when none are
     * passed.
     */
    val fourUpGrid = SectionPageTemplate(
        name = "fourUpGrid",
        description = "Four items in a two by two grid",
        types = listOf("grid", "text"),
        maxFrequency = 0.25f,
        portraitAreas = listOf(
            Area(0f, 0f, 0.5f, 0.5f),
            Area(0.5f, 0f, 0.5f, 0.5f),
            Area(0f, 0.5f, 0.5f, 0.5f),
            Area(0.5f, 0.5f, 0.5f, 0.5f),
        ),
    )

    /**
     * Uses 1f / 3 so the division is done in floats; 1 / 3 in integers would give 0 and empty
     * areas.
     */
    val equalStack = SectionPageTemplate(
        name = "equalStack",
        description = "Three items stacked in equal rows",
        types = listOf("stack", "video"),
        maxFrequency = 0.34f,
        portraitAreas = listOf(
            Area(0f, 0f, 1f, 1f / 3),
            Area(0f, 1f / 3, 1f, 1f / 3),
            Area(0f, 2f / 3, 1f, 1f / 3),
        ),
        landscapeAreas = listOf(
            Area(0f, 0f, 1f / 3, 1f),
            Area(1f / 3, 0f, 1f / 3, 1f),
            Area(2f / 3, 0f, 1f / 3, 1f),
        ),
    )

    /**
     * In portrait, index i gets top i/4: 0, 0.25, 0.5 and 0.75. In landscape, i % 2 picks the
     * column and i / 2, an integer division, picks the row. Index 3 therefore lands at (0.5, 0.5),
     * filling a two by two grid row by row.
     */
    val numbered = SectionPageTemplate(
        name = "numbered",
        description = "Four numbered items in rows",
        types = listOf("numbered"),
        portraitAreas = (0 until 4).map { Area(0f, it / 4f, 1f, 0.25f) },
        landscapeAreas = (0 until 4).map { Area((it % 2) / 2f, (it / 2) / 2f, 0.5f, 0.5f) },
    )

    /**
     * The integer division runs before the float division. In portrait, index 5 gets left 1/2 and
     * top 2/3, giving three rows of two. In landscape, index 4 gets left 1/3 and top 1/2, giving
     * two rows of three.
     */
    val numberedLarge = SectionPageTemplate(
        name = "numberedLarge",
        description = "Six numbered items in two columns",
        types = listOf("numbered"),
        portraitAreas = (0 until 6).map { Area((it % 2) / 2f, (it / 2) / 3f, 0.5f, 1f / 3) },
        landscapeAreas = (0 until 6).map { Area((it % 3) / 3f, (it / 3) / 2f, 1f / 3, 0.5f) },
    )

    /**
     * The only template here that sets allowedAsFirstPage.
     */
    val promotedStoryboard = SectionPageTemplate(
        name = "promotedStoryboard",
        description = "A storyboard filling the page",
        types = listOf("storyboard"),
        portraitAreas = listOf(Area(0f, 0f, 1f, 1f, fullBleedPortrait = true)),
        allowedAsFirstPage = true,
    )

    val videoGroup = SectionPageTemplate(
        name = "videoGroup",
        description = "A group of videos filling the page",
        types = listOf("video"),
        portraitAreas = listOf(Area(0f, 0f, 1f, 1f, fullBleedPortrait = true)),
    )

    /** Every template, as the template picker lists them. */
    val all: List<SectionPageTemplate> =
        listOf(single, hero, threeUpCover, fourUpGrid, equalStack, numbered, numberedLarge, promotedStoryboard, videoGroup)

    /** The templates a section's pages are scored with (the others serve special pages). */
    val scored: List<SectionPageTemplate> = listOf(single, hero, threeUpCover, fourUpGrid, equalStack)
}
