package listeners

/**
 * A view that is told when it becomes the active (on-screen) page or row and when it stops being
 * it; ad views start and end their viewing sessions on it. Returns the state it took.
 */
interface AdSessionListener {
    fun setActive(active: Boolean): Boolean
}
