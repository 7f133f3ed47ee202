package flipboard.gui.section

import flipboard.app.flipping.FlipEvents
import sb.h_2

/**
 * Passes only flip events whose state is FLIP_STARTED.
 */
internal object FlipStartedFilter : h_2<FlipEvents.Event> {
    override fun test(it: FlipEvents.Event): Boolean {
        return it.state == FlipEvents.State.FLIP_STARTED
    }
}
