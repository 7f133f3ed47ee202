/*
 * Tears the SDK down in a fixed order: it cancels jobs, resets status, legal rule, envelope cache
 * and the initialized flag, then shuts down and clears state before emitting RESET and logging
 * that reinitialization is needed.
 */
package ats.helper

import flipboard.util.Logger
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.SdkStatus
import kotlinx.coroutines.CoroutineScope

/**
 * Resets the SDK to its initial state.
 */
internal suspend fun CoroutineScope.resetSdk() {
    LRAtsManagerHelper.cancelJobs()
    LRAtsManagerHelper.setStatus(SdkStatus.NOT_INITIALIZED)
    LRAtsManagerHelper.setLegalRule(null)
    LRAtsManagerHelper.setEnvelopeCache(null)
    LRAtsManagerHelper.setInitialized(false)
    LRAtsManagerHelper.shutdownSdk()
    LRAtsManagerHelper.clearState()
    LRAtsManagerHelper.sendEvent(LREvent.RESET)
    Logger.info(this, "LRAts SDK has been reset. Please initialize it in order to start using it again.")
}
