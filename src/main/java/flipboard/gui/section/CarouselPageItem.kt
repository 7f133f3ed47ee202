package flipboard.gui.section

/**
 * A view on a page of a side-scrolling carousel: told when its page becomes the one shown (and
 * when it stops being it), and when the carousel recycles it.
 */
interface CarouselPageItem {
    fun setCarouselPageActive(pageActive: Boolean)

    fun onRecycled() {}
}

/** The same as [CarouselPageItem] (the post views name it so). */
typealias CarouselPage = CarouselPageItem
