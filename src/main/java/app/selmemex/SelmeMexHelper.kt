/*
 * Gets an envelope ID for the signed-in account's email through the AtsHelper SDK and keeps it in
 * shared preferences, together with the email it was fetched for. getEnvelopeId is the entry
 * point. It checks a remote config switch and spots an account change by comparing the normalized
 * email with the stored one. It returns the stored ID when it can, and otherwise starts the SDK
 * with initializeSdk and fetches a new ID with retrieveEnvelopeId. Both helpers turn SDK callbacks
 * into suspending calls, and getEnvelopeIdRx offers the same result to RxJava callers.
 */
package app.selmemex

import android.util.Log
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.SdkStatus
import ats.helper.AtsHelper
import ats.helper.AtsError
import ats.callback.AtsInitCallback
import ats.callback.AtsEnvelopeCallback
import app.selmemex.util.Hashing
import app.selmemex.util.EmailNormalizer
import util.Lazy
import prefs.PreferenceStore
import flipboard.util.Logger
import flipboard.service.AppPreferences
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object SelmeMexHelper {

    private val logger = Logger("selmemex")

    // The preference delegates are only created on first access
    private var lastEmailUsed by Lazy {
        PreferenceStore.stringPreference(
            AppPreferences.getSharedPreferences(),
            "selmemex_last_email_used",
            null as String?,
        )
    }
    /**
     * Envelope ID kept across app restarts; it is cleared only when getEnvelopeId sees a different
     * email.
     */
    private var envelopeId by Lazy {
        PreferenceStore.stringPreference(
            AppPreferences.getSharedPreferences(),
            "selmemex_envelope_id",
            null as String?,
        )
    }

    /**
     * Caps failed SDK initializations; successes are not counted.
     */
    private const val maxInitAttempts = 3
    /**
     * Plain in-memory counter that is never decreased, so after three failures no further attempt
     * is made until the process restarts.
     */
    private var initFailures = 0

    /**
     * Runs on the IO dispatcher and returns null for every outcome other than a stored or newly
     * fetched ID: the switch is off, the account changed with an ID stored, there is no email,
     * init failed or the fetch failed.
     */
    suspend fun getEnvelopeId(): String? = withContext(Dispatchers.IO) {
        if (AppSettings.getConfig().disableSelmeMexUnifiedId) {
            if (Logger.isEnabled()) {
                Log.d(
                    logger.tag,
                    "[getEnvelopeId] DisableSelmeMexUnifiedId = true, returning empty envelope ID",
                )
            }
            return@withContext null
        }
        // Null when the user has no "flipboard" account or that account has no email; normalizing
        // first keeps the comparison with lastEmailUsed consistent.
        val email = FlipboardManager.instance.getCurrentUser().findAccount("flipboard")?.email?.let {
            EmailNormalizer.normalize(it)
        }
        // Trace: the stored email is "a" with an ID, and the user switches to "b". The first call
        // resets the SDK, clears the ID and returns null. The next call still sees "a" differ from
        // "b", resets again and fetches for "b". A logout behaves the same way, with the email
        // null.
        if (lastEmailUsed != email) {
            if (Logger.isEnabled()) {
                Log.d(logger.tag, "[getEnvelopeId] account changed, resetting SelmeMex SDK")
            }
            AtsHelper.reset()
            // The previous account's envelope is not handed on; the next call fetches this account's.
            if (envelopeId != null) {
                envelopeId = null
                return@withContext null
            }
        }
        // A stored envelope ID is returned before the email check, only while the current email
        // is the one it was retrieved for.
        envelopeId?.let {
            if (Logger.isEnabled()) {
                Log.d(logger.tag, "[getEnvelopeId] using current envelope ID: $it")
            }
            return@withContext it
        }
        if (email == null) {
            if (Logger.isEnabled()) {
                Log.d(
                    logger.tag,
                    "[getEnvelopeId] no email or anonymous user, returning empty envelope ID",
                )
            }
            return@withContext null
        }
        // Initialization is skipped when the SDK already reports READY, so the failure cap applies
        // only when a new start is needed.
        if (AtsHelper.getSdkStatus() == SdkStatus.READY) {
            if (Logger.isEnabled()) {
                Log.d(logger.tag, "[getEnvelopeId] SelmeMex already initialized")
            }
        } else {
            if (!initializeSdk()) {
                if (Logger.isEnabled()) {
                    Log.d(
                        logger.tag,
                        "[getEnvelopeId] SDK initialization failed, returning empty envelope ID",
                    )
                }
                return@withContext null
            }
        }
        return@withContext retrieveEnvelopeId(email)
    }

    private suspend fun initializeSdk(): Boolean {
        // Suspends until the SDK callback resumes the continuation, and resumes at once with false
        // when the cap is reached.
        return suspendCoroutine { continuation ->
            if (initFailures >= maxInitAttempts) {
                if (Logger.isEnabled()) {
                    Log.d(
                        logger.tag,
                        "[initializeSdk] init failed $maxInitAttempts times already, not trying again",
                    )
                }
                continuation.resume(false)
            } else {
                if (Logger.isEnabled()) {
                    Log.d(logger.tag, "[initializeSdk] initializing...")
                }
                // Consent is granted before every initialize attempt.
                AtsHelper.setConsent(true)
                AtsHelper.initialize(
                    LRAtsConfiguration("YOUR_SELMEMEX_APP_ID", isTestMode = false),
                    object : AtsInitCallback {
                        override fun onInitResult(success: Boolean, error: AtsError?) {
                            if (success) {
                                if (Logger.isEnabled()) {
                                    Log.d(logger.tag, "[initializeSdk] success")
                                }
                            } else {
                                if (Logger.isEnabled()) {
                                    Log.d(
                                        logger.tag,
                                        "[initializeSdk] failed, error: ${error?.message}",
                                    )
                                }
                                initFailures++
                            }
                            continuation.resume(success)
                        }
                    },
                )
            }
        }
    }

    /**
     * Expects an already normalized email; the SDK receives three different hashes of it rather
     * than the plain address.
     */
    private suspend fun retrieveEnvelopeId(normalizedEmail: String): String? {
        return suspendCoroutine { continuation ->
            if (Logger.isEnabled()) {
                Log.d(logger.tag, "[retrieveEnvelopeId] retrieving...")
            }
            AtsHelper.getEnvelope(
                LREmailIdentifier(
                    Hashing.primaryHash(normalizedEmail),
                    Hashing.secondaryHash(normalizedEmail),
                    Hashing.tertiaryHash(normalizedEmail),
                ),
                object : AtsEnvelopeCallback {
                    override fun onEnvelopeResult(envelope: Envelope?, error: AtsError?) {
                        val envelopeId = envelope?.envelope
                        if (envelopeId != null) {
                            if (Logger.isEnabled()) {
                                Log.d(
                                    logger.tag,
                                    "[retrieveEnvelopeId] success, envelope: $envelope",
                                )
                            }
                            // The email and the ID are stored together, so the next call with the
                            // same email returns this ID without calling the SDK.
                            lastEmailUsed = normalizedEmail
                            // Qualified because the local envelopeId above shadows the property.
                            this@SelmeMexHelper.envelopeId = envelopeId
                            continuation.resume(envelopeId)
                        } else {
                            if (Logger.isEnabled()) {
                                Log.d(
                                    logger.tag,
                                    "[retrieveEnvelopeId] failed, envelope: $envelope, error: ${error?.message}",
                                )
                            }
                            continuation.resume(null)
                        }
                    }
                },
            )
        }
    }

    /**
     * Emits exactly one value and then completes. Exceptions thrown while getting the ID reach the
     * subscriber through the exception handler as onError. The coroutine runs in GlobalScope, so
     * disposing the subscription does not cancel it.
     */
    fun getEnvelopeIdRx(): Observable<String> = Observable.create { emitter ->
        GlobalScope.launch(
            CoroutineExceptionHandler { _, ex ->
                emitter.onError(ex)
            },
        ) {
            val envelopeId = getEnvelopeId()
            // Null becomes an empty string because RxJava 2 does not allow null items in onNext.
            emitter.onNext(envelopeId ?: "")
            emitter.onComplete()
        }
    }

}
