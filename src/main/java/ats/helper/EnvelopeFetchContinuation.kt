package ats.helper

import flipboard.util.Logger
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRIdentifierData
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Fetches an envelope for the given identifier data asynchronously.
 * Handles the retrieval of envelope data based on the segment and time provided.
 *
 * @param data identifier data the result is reported for.
 * @param segment map passed on to the envelope request.
 * @param time value passed on to the envelope request.
 */
internal suspend fun CoroutineScope.fetchEnvelope(data: LRIdentifierData, segment: HashMap<String, String>, time: Int) {
    try {
        // The block's result is carried out through this holder and read after the IO switch
        // returns.
        val envelopeRef = Ref.ObjectRef<Envelope?>()
        withContext(Dispatchers.IO) {
            LRAtsManagerHelper.getEnvelopeForIdentifierInner(envelopeRef, HashMap<String, String?>(segment), time)
        }

        val envelope = envelopeRef.element
        if (envelope != null) {
            LRAtsManagerHelper.notifyEnvelopeResult(envelope, null, data)
        } else {
            // A null envelope is reported as a failure, so every non-cancelled call ends in
            // exactly one result.
            LRAtsManagerHelper.notifyEnvelopeResult(
                null,
                AtsException("Unable to get the envelope for identifier."),
                data,
            )
        }
    } catch (e: CancellationException) {
        // This catch must stay ahead of the generic one, because CancellationException is itself
        // an Exception. A cancelled fetch only logs and sends no result.
        Logger.debug(this, "Fetching envelope has been canceled.")
    } catch (e: Exception) {
        LRAtsManagerHelper.notifyEnvelopeResult(
            null,
            AtsException("Error occurred while getting the envelope: ${e.message}"),
            data,
        )
    }
}
