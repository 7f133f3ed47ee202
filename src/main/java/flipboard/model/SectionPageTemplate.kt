package flipboard.model

/**
 * The layout of one flipped page of a section: [numberOfItems] items, each in an [Area] of the
 * page given as fractions of its size, one set of areas for portrait and one for landscape.
 * [types] are the kinds of page it makes (e.g. "image", "text"): two pages of the same kind in a
 * row are avoided. [maxFrequency]: at most this share of the pages may use it (0: no limit).
 */
class SectionPageTemplate(
    val name: String,
    val description: String = "",
    val types: List<String> = emptyList(),
    val maxFrequency: Float = 0f,
    private val portraitAreas: List<Area>,
    private val landscapeAreas: List<Area> = portraitAreas,
    /** The page may open a section. */
    private val allowedAsFirstPage: Boolean = true,
    /** The section's logo may be laid over the page (on a cover). */
    val allowOverlayLogo: Boolean = false,
) {
    val numberOfItems: Int get() = portraitAreas.size

    /** The areas of the page in portrait, in the order its items fill them. */
    val areas: List<Area> get() = portraitAreas

    fun getAreas(portrait: Boolean): List<Area> = if (portrait) portraitAreas else landscapeAreas

    /**
     * The template may open a section; a section that [requiresFancyFirstPage] (a newspaper's,
     * on a tablet) opens only with a page of several items.
     */
    fun isAllowedAsFirstPage(requiresFancyFirstPage: Boolean): Boolean =
        allowedAsFirstPage && (!requiresFancyFirstPage || numberOfItems > 1)

    override fun toString(): String = "SectionPageTemplate($name)"

    /**
     * Where one item goes on the page, as fractions of the page's width and height, in portrait
     * and in landscape; [fullBleedPortrait]/[fullBleedLandscape]: its picture may fill the area to
     * the page's edges.
     */
    class Area(
        private val xPortrait: Float,
        private val yPortrait: Float,
        private val widthPortrait: Float,
        private val heightPortrait: Float,
        private val xLandscape: Float = xPortrait,
        private val yLandscape: Float = yPortrait,
        private val widthLandscape: Float = widthPortrait,
        private val heightLandscape: Float = heightPortrait,
        val fullBleedPortrait: Boolean = false,
        val fullBleedLandscape: Boolean = fullBleedPortrait,
    ) {
        fun getX(portrait: Boolean): Float = if (portrait) xPortrait else xLandscape
        fun getY(portrait: Boolean): Float = if (portrait) yPortrait else yLandscape
        fun getWidth(portrait: Boolean): Float = if (portrait) widthPortrait else widthLandscape
        fun getHeight(portrait: Boolean): Float = if (portrait) heightPortrait else heightLandscape

        /** The share of the page the area covers (1: all of it). */
        fun getSize(portrait: Boolean): Float = getWidth(portrait) * getHeight(portrait)
    }
}
