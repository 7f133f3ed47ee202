package flipboard.app.flipping

/**
 * A view that shows its pages through a drawn copy while they flip (a flipping container). When
 * content inside it changes after the copy was taken (an image arrives), [refresh] redraws the copy
 * so the flip shows the new content.
 */
interface FlipAnimatable {
    fun refresh()
}
