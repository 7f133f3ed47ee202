/*
 * Runs SDK startup as a coroutine. A first IO block emits LOADING, checks the context, fetches
 * configuration, sets up tracking and bloom filters, and throws if the country is disabled or
 * consent is missing. Then prepareSdk runs, and a second IO block decides whether to synchronize.
 * Any exception other than cancellation sets ERROR status and reports a failed init; cancellation
 * is only logged.
 */
package ats.helper

import flipboard.util.Logger
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.SdkStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asynchronously loads the SDK, initializing tracking, fetching configurations,
 * and handling consent verification
 */
internal suspend fun CoroutineScope.loadSdk() {
    try {
        withContext(Dispatchers.IO) {
            LRAtsManagerHelper.sendEvent(LREvent.LOADING)

            // Checks if context is set.
            if (LRAtsManagerHelper.context == null) {
                throw IllegalArgumentException("Context is null.")
            }

            // Display test mode info
            if (LRAtsManagerHelper.configuration?.isTestMode == true) {
                Logger.info(this, "\n-------------------\nSDK is in test mode\n-------------------")
            }

            LRAtsManagerHelper.fetchConfiguration()
            // The safe call makes this log the text "null" when no provider or configuration
            // exists, rather than failing.
            Logger.debug(this, LRAtsManagerHelper.configurationProvider?.configuration.toString())

            LRAtsManagerHelper.initializeTracking()
            LRAtsManagerHelper.initializeBloomFilters()

            // Verify if the device's country is enabled for ATS use
            if (!LRAtsManagerHelper.isCountryEnabled()) {
                throw IllegalArgumentException("Device country is not enabled in ATS placement.")
            }

            // Validate user consent
            val legalRule = LRAtsManagerHelper.legalRule
            // The rule just read is stored back, and that same value then decides consent.
            LRAtsManagerHelper.setLegalRule(legalRule)

            if (LRAtsManagerHelper.hasConsent(legalRule)) {
                Logger.debug(this, "Consent present: true")
            } else {
                Logger.debug(this, "Consent present: false")
                // Throwing here skips prepareSdk and the sync step; the generic catch below turns
                // it into ERROR status and a failed init result.
                throw IllegalArgumentException("No consent provided by user!")
            }
        }

        // Runs outside the IO context, on the calling scope's dispatcher, and only after every
        // check above has passed.
        LRAtsManagerHelper.prepareSdk()

        withContext(Dispatchers.IO) {
            // Check if bloom filters need refreshing
            val shouldRefresh = LRAtsManagerHelper.shouldRefreshBloomFilters()
            Logger.verbose(this, "Should refresh bloom filters: $shouldRefresh")

            when {
                shouldRefresh -> {
                    // A missing provider, configuration or sync configuration counts as automatic
                    // sync being disabled.
                    val isAutoSync = LRAtsManagerHelper.configurationProvider?.configuration?.syncConfiguration?.isAutomaticSyncEnabled ?: false

                    if (isAutoSync) {
                        LRAtsManagerHelper.synchronize(null)
                    } else {
                        LRAtsManagerHelper.sendEvent(LREvent.SHOULD_SYNCHRONIZE)
                    }
                }
                // Reached only when no refresh is needed; stale filters or an overdue sync emit
                // SYNC_FULL, otherwise nothing is sent.
                LRAtsManagerHelper.isBloomFilterStale() || LRAtsManagerHelper.isSyncOverdue() -> {
                    LRAtsManagerHelper.sendEvent(LREvent.SYNC_FULL)
                }
            }
        }
    } catch (e: CancellationException) {
        // This branch comes before the generic Exception branch, so cancellation neither sets
        // ERROR nor reports an init result.
        Logger.debug(this, "Fetching configuration has been canceled.")
    } catch (e: Exception) {
        Logger.error(this, e.localizedMessage)
        LRAtsManagerHelper.setStatus(SdkStatus.ERROR)
        // A fixed fallback text is used when the exception has no localized message.
        LRAtsManagerHelper.notifyInitResult(
            false,
            AtsException(e.localizedMessage ?: "Unknown error occurred!"),
        )
    }
}
