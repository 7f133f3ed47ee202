package flipboard.app.flipping

/**
 * A view that draws its pages into flip animations from snapshots of their content. When content
 * inside it changes (an animated image starting, for example), [refresh] makes it take a new
 * snapshot so the flip shows what is on screen.
 */
interface FlipAnimatable {
    fun refresh()
}
