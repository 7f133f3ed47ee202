package page

/**
 * A view that does work only while it is active (on screen in the current page): playing,
 * tracking visibility, refreshing. Returns whether it is active afterwards.
 */
interface Activatable {
    fun setActive(active: Boolean): Boolean
}
