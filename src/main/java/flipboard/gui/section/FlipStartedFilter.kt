/*
 * Predicate that passes only flip events whose state is FLIP_STARTED and rejects every other
 * state.
 */
package flipboard.gui.section

import flipboard.app.flipping.FlipEvents
import io.reactivex.rxjava3.functions.Predicate

internal object FlipStartedFilter : Predicate<FlipEvents.Event> {
    override fun test(it: FlipEvents.Event): Boolean {
        return it.state == FlipEvents.State.FLIP_STARTED
    }
}
