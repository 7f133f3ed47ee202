/*
 * Holds a flap call's state: FlapSuccess carries its FlapResult and FlapIdle carries nothing.
 */
package app.commentary

import com.flipboard.networking.flap.data.FlapResult

sealed class FlapOutcome {
    class FlapSuccess(val flapResult: FlapResult) : FlapOutcome()
    object FlapIdle : FlapOutcome()
}
